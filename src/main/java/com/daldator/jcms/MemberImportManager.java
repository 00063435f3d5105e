/*
 * Imports member accounts or contacts from a CSV file in two passes over the same file.
 * prepareImport reads each record after the header, skips blank and comment lines, and validates
 * each line: names on creation, email format, emails and logins repeated within the file, and
 * logins owned by a member with another email. It then runs the member's checkCreate or
 * checkUpdate, counting creations and updates against the guest, member or DB-member limit.
 * performImport turns simulation off, runs prepareImport again, saves each valid line, commits the
 * Hibernate transaction every 100 DB operations, and sends activation emails to created members in
 * batches. State lives in instance maps, lists and counters, and prepareImport does not clear
 * them. Because blocking errors and the report are stored on the request, setRequest must be
 * called before either pass.
 */
package com.daldator.jcms;

import com.csvreader.CsvReader;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jcms.handler.MailPasswordHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.PastDateException;
import com.daldator.util.DateUtil;
import com.daldator.util.HtmlUtil;
import com.daldator.util.MailUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class MemberImportManager implements JcmsConstants {

  public static final String REVISION = "$Revision: 135458 $";
  
  private static final Logger logger = Logger.getLogger(MemberImportManager.class);

  private static final Channel channel = Channel.getChannel();
  
  public static final String MEMBER_DC_SRC_COLUMNS_KEY = "MEMBER_CSV_IMPORT_DC_SRC_COLUMNS_KEY";
  
  /**
   * Maximum number of recorded lines per import; the constructor reads it with a default of 1000.
   */
  public static final String MAX_MEMBER_PER_IMPORT_PROP = "member.csv-import.max-member-per-import.number";
  
  /**
   * Delay in seconds before a deferred email batch is sent; the constructor reads it with
   * DEFAULT_DEFERR_EMAILS (60) as default.
   */
  public static final String EMAIL_BATCH_DEFERR_SECONDS_PROP = "member.csv-import.email-batch.deferr-seconds";
  
  public static final String MAX_ERROR_PER_IMPORT_PROP = "member.csv-import.max-error-to-show.number";

  public static final String WORKSPACE_ROOT_CATEGORY_VID_PROP = "$id.member.csv-import.ws-root-cat";

  /**
   * Lines whose trimmed raw text starts with this character are skipped in readFromLine.
   */
  public static final String COMMENT_CHARACTER = "#";
  
  /**
   * Initial value of the usage field. It is public, static and not final, so changing it affects
   * managers constructed afterwards.
   */
  public static int DEFAULT_USAGE = Member.USAGE_ACCOUNT;

  public static boolean DEFAULT_AS_GUESTS = false;
  
  public static boolean DEFAULT_DBMEMBER = false;
  
  /**
   * Used both as the commit interval for dbOperationsCount and as the email batch interval for
   * createCount in performImport.
   */
  private static final int COMMIT_TRANSACTION_EVERY_OPERATIONS = 100;
  
  /**
   * When true together with an account import that sends email, readFromLine counts a creation
   * only while it stays under the limit. performImport forces this to false.
   */
  protected boolean isSimulation;
  
  protected HttpServletRequest request;
  
  protected HttpServletResponse response;
  
  protected String importPropertyKey;
  
  /**
   * Applied to every valid line when not empty.
   */
  protected Collection<String> groupIds;
  
  protected File csvFile;

  /**
   * Selects the member limit over the DB-member limit. When false, each save counts as a DB
   * operation, which drives the periodic commits.
   */
  private boolean useMemberClass = true;
  
  private int usage = DEFAULT_USAGE;
  
  private boolean guest = false;
  
  /**
   * Created members waiting for their activation email. performBatchSendEmails replaces it with a
   * new list after taking a snapshot.
   */
  private List<MemberImport> membersToEmailList = new ArrayList<>();
  
  /**
   * jcmsContext may be null. The user language then falls back to the channel language, and the
   * preview limit warning in prepareImport is skipped.
   */
  public MemberImportManager(JcmsContext jcmsContext) {
    this.jcmsContext = jcmsContext;
    
    if (jcmsContext != null) {
      userLang = jcmsContext.getUserLang();
    }
    else {
      userLang = channel.getLanguage();
    }

    maxMemberPerImport = channel.getIntegerProperty(MAX_MEMBER_PER_IMPORT_PROP, 1000);
    seconds = channel.getIntegerProperty(EMAIL_BATCH_DEFERR_SECONDS_PROP, DEFAULT_DEFERR_EMAILS);
  }
  
  /**
   * Instance field initializers run before the constructor body, so the three limits are read once
   * when the manager is built.
   */
  private final int guestLimit = channel.getLimitController().getGuestLimit();
  private final int memberLimit = channel.getLimitController().getMemberLimit();
  private final int dbmemberLimit = channel.getLimitController().getDBMemberLimit();
  
  public static final String LANG_PROPERTY_PREFIX = "ui.member.csv-import.";
  
  /**
   * The first record (the header) must have exactly this many columns, or validateCsvFile reports
   * a bad format.
   */
  protected int expectedColumnCount = 15;

  protected Member importAuthor;
  
  protected boolean hasToSendEmail;

  protected long startTime;

  protected long endTime;
  
  protected long previousTime;
  
  /**
   * Opened by initCsvReader and closed by prepareImport after the read loop or after a format
   * failure.
   */
  protected CsvReader csvReader;
  
  /**
   * Only the first character is used as the CsvReader delimiter, so an empty string fails at
   * charAt(0). The full value is also passed to each MemberImport.
   */
  public String separator = ";";
  
  protected JcmsContext jcmsContext;
  protected String userLang;
  
  /**
   * Keyed by the record number, which counts the header and blank records.
   */
  protected Map<Integer, MemberImport> lineInfoMap = new TreeMap<>();
  
  protected List<MemberImport> memberImportList = new ArrayList<>();

  /**
   * Email of the first valid line that used it. validateValues consults it to report a repeated
   * email together with the earlier line number.
   */
  protected Map<String, MemberImport> emailInfoMap = new TreeMap<>();
  
  /**
   * Logins seen during prepareImport, keyed by login, used to reject a later line repeating one.
   */
  protected Map<String, MemberImport> loginTempInfoMap = new TreeMap<>();
  
  /**
   * Logins of members actually created by performImport. internalGetMemberFromLogin consults it so
   * generated and provided logins also avoid members saved in this run.
   */
  protected Map<String, MemberImport> loginInfoMap = new TreeMap<>();
  
  protected int createCount = 0;
  
  protected int updateCount = 0;

  protected int createActiveCount = 0;

  /**
   * Count of guests, active members or active DB members before the import, taken at the start of
   * prepareImport; every limit check adds to this base.
   */
  protected int activeMemberCountBase = 0;
  
  /**
   * Incremented only by save when useMemberClass is false, so imports of member-class members
   * never reach the periodic commit.
   */
  protected int dbOperationsCount = 0;
  
  /**
   * validateValues increments it, but prepareImport then overwrites it with the number of recorded
   * lines flagged as errors.
   */
  protected int invalidCount = 0;

  /**
   * Stops the read loop in prepareImport and makes performImport return false before saving
   * anything.
   */
  protected boolean isBlockingError = false;
  
  protected boolean isAnyError;

  /**
   * Ids of members saved by performImport. They are stored in the session for the report page, and
   * their sizes become createCount and updateCount.
   */
  protected List<String> createdMembersIdList = new ArrayList<>();
  protected List<String> updatedMembersIdList = new ArrayList<>();
  
  private final int maxMemberPerImport;
  
  private final int seconds;
  
  public static final int DEFAULT_DEFERR_EMAILS = 60; // default delay in seconds before a batch of emails is sent
  
  
  public boolean isSimulation() {
    return isSimulation;
  }
  
  public void setSimulation(boolean isSimulation) {
    this.isSimulation = isSimulation;
  }

  public File getCsvFile() {
    return csvFile;
  }
  
  public void setCsvFile(File csvFile) {
    this.csvFile = csvFile;
  }
  
  public List<MemberImport> getMemberInfoList() {
    return memberImportList;
  }
  
  public boolean isAnyError() {
    return isAnyError;
  }
  
  public int getCreateCount() {
    return createCount;
  }
  
  public int getUpdateCount() {
    return updateCount;
  }
  
  public int getInvalidCount() {
    return invalidCount;
  }
  
  public String getSeparator() {
    return separator;
  }

  public boolean isBlockingError() {
    return isBlockingError;
  }
  
  public void setRequest(HttpServletRequest request) {
    this.request = request;
  }
  
  public void setResponse(HttpServletResponse response) {
    this.response = response;
  }
  
  public void setSeparator(String separator) {
    this.separator = separator;
  }

  public static boolean isEnabled() {
    return (channel.getBooleanProperty("member.csv-import.enabled", Boolean.FALSE));
  }
  
  public boolean hasToSendEmail() {
    return hasToSendEmail;
  }
  
  public void setHasToSendEmail(boolean hasToSendEmail) {
    this.hasToSendEmail = hasToSendEmail;
  }
  
  public void setGroupIds(Collection<String> groupIds) {
    this.groupIds = groupIds;
  }
  
  public boolean isUseMemberClass() {
    return useMemberClass;
  }

  public void setUseMemberClass(boolean useMemberClass) {
    this.useMemberClass = useMemberClass;
  }

  public int getUsage() {
    return usage;
  }
  
  /**
   * Any value other than account or contact is replaced by account, so getUsage only ever returns
   * one of those two after a call here.
   */
  public void setUsage(int usage) {
    if (usage != Member.USAGE_ACCOUNT && usage != Member.USAGE_CONTACT) {
      if (logger.isDebugEnabled()) {
        logger.debug("Invalid usage:" + usage + ". Defaulting on Account usage");
      }
      usage = Member.USAGE_ACCOUNT;
    }
    this.usage = usage;
  }
  
  public boolean isAccountImport() {
    return this.usage == Member.USAGE_ACCOUNT;
  }
  
  public boolean isContactImport() {
    return !isAccountImport();
  }
  
  public boolean isGuest() {
    return guest;
  }
  
  public void setGuest(boolean guest) {
    this.guest = guest;
  }

  public void prepareImport() throws IOException {
    // Local variable that shadows the field set by performImport. It is zero when trace is off and
    // is only read in the finally block under trace.
    long startTime = logger.isTraceEnabled()? System.currentTimeMillis() : 0;
    try {
      if (csvFile == null) {
        logger.warn("the csv file cannot be null");
        return;
      }
      initCsvReader(csvFile);
      if (csvReader == null) {
        logger.warn("csv reader must not be null to prepare import");
        return;
      }
      
      if (logger.isDebugEnabled()) {
        logger.debug("-----------------------------------------------");
        logger.debug("  Prepare CSV Member Import");
        logger.debug("-----------------------------------------------");
      }

      // The base count matches the limit that checkLimitController will later pick: guests, else
      // active members or active DB members depending on useMemberClass.
      if (isGuest()) {
        activeMemberCountBase = channel.getLimitController().getGuestCount();
      }
      else {
        activeMemberCountBase = useMemberClass? channel.getLimitController().getActiveMemberCount() : channel.getLimitController().getActiveDBMemberCount();
      }
      
      int lineNumber = 0;
      boolean tooMuchMembers = false;
      
      // Check on Csv File format
      ControllerStatus status = validateCsvFile();
      // validateCsvFile opens its own reader to check the header's column count. On failure the
      // main reader is closed here and parsing never starts.
      if (status.hasFailed()) {
        setBlockingError(status.getMessage(userLang));
        csvReader.close();
        return;
      }
  
      // lineNumber counts every record, including the header and blank records (empty records are
      // not skipped), so it matches the record position reported in messages.
      while (csvReader.readRecord() && !isBlockingError) {
        
        lineNumber++;
        MemberImport mi = readFromLine(lineNumber);
        if (mi == null) {
          continue;
        }
        
        if (mi.isBlockingError()) {
          setBlockingError(mi.getMessage());
        }
        else if (mi.isError()) {
          isAnyError = true;
        }
        
        // The test uses >, so with the default 1000 the loop breaks when the 1001st line is
        // recorded. Skipped blank and comment lines do not count, but invalid lines do.
        if (memberImportList.size() > maxMemberPerImport) {
          tooMuchMembers = true;
          break; // no need to continue, error message may be unclear since all fails after
        }
      }
  
      csvReader.close();
      
      // The error lines in the list are counted with a reduction that maps each one to 1 and sums,
      // replacing the running total kept by validateValues.
      Collector collector = Collectors.reducing(0, (mi) -> 1, Integer::sum);
      invalidCount = (Integer) memberImportList.stream().filter(MemberImport::isError).collect(collector);
      
      if (tooMuchMembers) {
        setBlockingError(JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX + "error.too-many-members", maxMemberPerImport));
        return;
      }
      
      // Is simulation with email sent, like direct Account Import
      boolean withEmail = isAccountImport() && hasToSendEmail;
      
      // Check for limitation in simulation
      if (isSimulation 
          && withEmail 
          && checkLimitController()
          && !checkLimitController(createCount)) {
        // Reached in simulation with email only if the base alone is under the limit but base plus
        // counted creations is not. Example: base 98, limit 100, so readFromLine counts creations
        // up to createCount 2; then 98+2=100 is not below 100 and this warning is added.
        String msg;
        if (isGuest()) {
          msg = JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX + "error.preview.guest-limit-exceeded", createCount, guestLimit);
        }
        else if (useMemberClass) {
          msg = JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX + "error.preview.member-limit-exceeded", createCount, memberLimit);
        }
        else {
          msg = JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX + "error.preview.dbmember-limit-exceeded", createCount, dbmemberLimit);
        }
        if (jcmsContext != null) {
          JcmsContext.addMsg(request, new JcmsMessage(JcmsMessage.Level.WARN, msg));
        }
      }
    }
    finally {
      if (logger.isTraceEnabled()) {
          long endTime = System.currentTimeMillis();
          String duration = ((endTime - startTime) > 1000) ? DateUtil.formatDuration(endTime - startTime) : (endTime - startTime) + "ms";
          logger.trace(MessageFormat.format("prepareImport: end after {0}", duration));
      }
    }
  }
  
  /**
   * request must be non-null here. The message is stored under BLOCKING_ERROR, where performImport
   * reads it back for its log.
   */
  private void setBlockingError(String msg) {
    request.setAttribute("BLOCKING_ERROR", msg);
    isBlockingError = true;
    isAnyError = true;
  }
  
  /**
   * Returns null for the header (record 1), blank lines and comment lines, which are then neither
   * counted nor recorded. Every other line yields a recorded MemberImport, valid or not.
   */
  private MemberImport readFromLine(int lineNumber) {
    if (lineNumber == 1) {
      return null;
    }
    
    // The raw record text is used for the blank and comment tests and for building mi. A second
    // MemberImport parsed from the reader's current record is validated and, if valid, copied into
    // mi.
    String line = csvReader.getRawRecord();
    
    // Skip empty lines
    if (Util.isEmpty(line.trim())) {
      if (logger.isTraceEnabled()) {
        logger.trace("Skip empty line : " + lineNumber);
      }
      return null;
    }
    
    if (line.trim().startsWith(COMMENT_CHARACTER)) {
      if (logger.isTraceEnabled()) {
        logger.trace("Skip comment line : " + lineNumber);
      }
      return null;
    }
    
    MemberImport mi = new MemberImport(lineNumber, line, separator, userLang);
    mi.setUseMemberClass(useMemberClass);
    mi.setUsage(usage);
    mi.setAuthor(getImportAuthor());
    
    try {
      MemberImport fromCsv = new MemberImport(csvReader);
      if (validateValues(fromCsv)) {
        // update current MemberImport
        mi.copy(fromCsv);
        
        // Groups chosen for the import are set only when some were given, leaving groups from the
        // line otherwise.
        if (Util.notEmpty(groupIds)) {
          mi.setGroupIds(groupIds);
        }
        mi.updateMember();
        
        String email = mi.getEmail();
        
        // The email is registered before checkCreate/checkUpdate, so a later line repeating it is
        // rejected even if this line fails. The login is likewise registered in loginTempInfoMap
        // at the end of this branch.
        emailInfoMap.put(email, mi);
        Member member = mi.getMember();
        
        boolean isCreation = mi.isCreate();
        if (isCreation) {
          // generate a login for Account Members when none was provided
          if (member.isAccount() && Util.isEmpty(member.getLogin())) {
            // A login is generated only for account members being created without one. Contacts
            // and updates keep what the line gave.
            computeLogin(mi);
          }
          boolean relieveFromController = true;
          // In simulation with account import and email, a creation is counted only while base +
          // createCount stays under the limit. Example: base 98, limit 100 counts two creations,
          // then stops.
          if (isSimulation && isAccountImport() && hasToSendEmail) {
            relieveFromController = checkLimitController(createCount);
          }
          if (relieveFromController) {
            createCount++;
            incrementActiveCount();
          }
        }
        else {
          updateCount++;
        }
        
        // The member's own create or update check runs with the import author and the line's data
        // controller context; its message becomes the line message on failure.
        Map dataControllerContext = mi.getDataControllerContext();
        ControllerStatus s;
        if (isCreation) {
          s = member.checkCreate(getImportAuthor(), dataControllerContext);
        }
        else {
          s = member.checkUpdate(getImportAuthor(), dataControllerContext);
        }        
        
        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat.format("[{0}]. {1} of Member {2}: (simulation={3}){4}", lineNumber, isCreation?"Create":"Update", s.isOK()? "success" : "failed (" + HtmlUtil.html2text(s.getMessage("en"))+ ")", isSimulation, mi.toString()));
        }

        // A failed check reverses the count increment made above and marks the line as an error
        // with the check's message.
        if (s.hasFailed()) {
          if (isCreation) {
            createCount--;
          }
          else {
            updateCount--;
          }
          mi.setError(true);
          mi.setMessage(s.getMessage(userLang));
        }
        else {
          if (isCreation) {
            // A message already present on a valid creation line is kept; otherwise the success
            // message with the email is set.
            if (Util.isEmpty(mi.getMessage())) {
              mi.setMessage(JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX + "line-info.create-success", email));
            }
          }
          else {
            mi.setMessage(JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX + "line-info.update-success", email));
          }
        }
        
        // Feed temporary field
        loginTempInfoMap.put(member.getLogin(), mi);
      }
      else {
        // Invalid values: validateValues already set the error and message on fromCsv, and they
        // are copied onto mi.
        mi.setError(fromCsv.isError());
        mi.setMessage(fromCsv.getMessage());
      }
    }
    catch (IOException e) {
      // The line is still recorded below after an IOException, keeping whatever state mi had.
      logger.warn("IOException : " + e);
    }
    
    lineInfoMap.put(lineNumber, mi);
    memberImportList.add(mi);
    return mi;
  }
  
  private boolean validateEmailUnicity(MemberImport mi) {
    String email = mi.getEmail();
    return (!emailInfoMap.containsKey(email));
  }
  
  /**
   * An empty login never conflicts, since one may be generated later.
   */
  private boolean validateLoginUnicity(MemberImport mi) {
    return (Util.isEmpty(mi.getLogin()) || !loginTempInfoMap.containsKey(mi.getLogin()));
  }

  private boolean validateValues(MemberImport mi) {
    boolean isFailed = false;
    String msg = "";

    String email = mi.getEmail();
    String login = mi.getLogin();
    
    if (mi.isCreate()) {
      if (Util.isEmpty(mi.getName())) {
        isFailed = true;
        msg = JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX + "line-error.empty-name");
      }
      else if (Util.isEmpty(mi.getFirstName())) {
        isFailed = true;
        msg = JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX + "line-error.empty-firstname");
      }
    }
    
    if (Util.isEmpty(email)) {
      isFailed = true;
      msg = JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX + "line-error.empty-email");
    }
    else if (!MailUtil.checkEmail(email)) {
      isFailed = true;
      msg = JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX + "line-error.invalid-email-format", email);
    }
    else if (!validateEmailUnicity(mi)) {
      isFailed = true;
      int line = emailInfoMap.get(email).getLine();
      msg = JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX + "line-error.duplicate-email-error", email, line);
    }
    else if (!validateLoginUnicity(mi)) {
      isFailed = true;
      int line = loginTempInfoMap.get(login).getLine();
      msg = JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX + "line-error.duplicate-login-error", login, line);
    }
    else if (Util.notEmpty(mi.getLogin()) && !isLoginAvailable(mi.getLogin(), mi.getEmail())) {
      isFailed = true;
      msg = JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX + "line-error.used-login");
    }
    
    if (isFailed) {
      isAnyError = true;
      invalidCount++;
      mi.setError(true);
      mi.setMessage(msg);
      return false;
    }
    return true;
  }
  
  /**
   * Always runs a real import. prepareImport re-parses the file with simulation off, then each
   * recorded line is saved in order. It returns false on a blocking error or IOException, and true
   * otherwise even when the final limit check fails.
   */
  public boolean performImport() {
    try {
      startTime = System.currentTimeMillis();
      previousTime = startTime;
      
      isSimulation = false;
      prepareImport();
      if (isBlockingError) {
        String msg = Util.getString(request.getAttribute("BLOCKING_ERROR"), "no message retrieved in BLOCKING_ERROR request attribute");
        logger.warn("performImport : A blocking error has been reached during prepareImport. Import cannot be launched. Message : " + msg);
        return false;
      }
      
      // These counters were advanced by prepareImport. They are reset so that after the loop they
      // reflect only saved members.
      createCount = 0;
      updateCount = 0;
      createActiveCount =  0;
      
      if (logger.isDebugEnabled()) {
        logger.debug("-----------------------------------------------");
        logger.debug("  Perform CSV Member Import");
        logger.debug("-----------------------------------------------");
      }
      for (MemberImport mi : memberImportList) {
        if (mi.isBlockingError()) {
          // Blocking Error found : Breaks
          logger.warn(mi.getLine() + ". A blocking error has been reached :" + mi + ", " + mi.getMessage());
          break;
        }
        performImport(mi);
        
        // A commit happens after every line where the count sits at a nonzero multiple of 100. It
        // can repeat on following lines if they add no DB operation.
        if (dbOperationsCount % COMMIT_TRANSACTION_EVERY_OPERATIONS == 0 && dbOperationsCount > 0) {
          manageDatabaseCommit();
        }
        
        // Send emails regularly, every 100 created members
        if (hasToSendEmail && createCount % COMMIT_TRANSACTION_EVERY_OPERATIONS == 0) {
          // createCount % 100 is also 0 before the first creation, so a batch with an empty list
          // may be scheduled. The listener returns early on an empty array.
          performBatchSendEmails();
        }
      }
      if (hasToSendEmail) {
        // Commits before the final batch is sent, since sendEmail skips members that are not
        // persisted. This final commit only happens when emails are sent.
        manageDatabaseCommit();
        performBatchSendEmails();
      }
      
      // Do final Limit check
      boolean releaseWithEmail = isAccountImport() && hasToSendEmail; 
      // createCount is now the number of saved creations, and passing requires base + createCount
      // below the limit. Example: base 90, limit 100, 10 created gives 100, which is not below
      // 100, so isBlockingError is set and a session warning is added.
      boolean passed = releaseWithEmail ? checkLimitController(createCount) : true;
      if (!passed) {
        isBlockingError = true;
        String msg;
        if (isGuest()) {
          msg = JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX + "error.guest-limit-exceeded", createActiveCount, guestLimit);
        }
        else if (useMemberClass) {
          msg = JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX + "error.member-limit-exceeded", createActiveCount, memberLimit);
        }
        else {
          msg = JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX + "error.dbmember-limit-exceeded", createActiveCount, dbmemberLimit);
        }
        if (request != null) {
          JcmsContext.addMsgSession(request, new JcmsMessage(JcmsMessage.Level.WARN, msg));
        }
      }
      
      // Flush information needed to show on ImportReport page
      request.getSession().setAttribute("csvImportDone", Boolean.TRUE);
      // The report data is placed in the session; request is used here without a null check.
      request.getSession().setAttribute("createdMembersIds", createdMembersIdList);
      request.getSession().setAttribute("updatedMembersIds", updatedMembersIdList);
      request.getSession().setAttribute("emailsSent", hasToSendEmail);
      return true;
    }
    catch (IOException e) {
      // An IOException from prepareImport is logged and the import ends with false.
      logger.warn("An IOException occured : " + e);
      return false;
    }
    finally {
      if (logger.isTraceEnabled()) {
          long endTime = System.currentTimeMillis();
          String duration = ((endTime - startTime) > 1000) ? DateUtil.formatDuration(endTime - startTime) : (endTime - startTime) + "ms";
          logger.trace(MessageFormat.format("performImport: end after {0}", duration));
      }
    }
  }
  
  /**
   * The local isCreate means "still proceeding": it starts false for error lines and is cleared in
   * turn by the limit check, the login validation and the save.
   */
  protected void performImport(MemberImport mbrImport) {
    if (Util.isEmpty(mbrImport)) {
      throw new IllegalArgumentException("mbrImport argument must not be null.");
    }
    
    if (logger.isTraceEnabled()) {
      long currentTime = System.currentTimeMillis();
      logger.trace(MessageFormat.format("[l.{0}] line being imported, duration : {1}ms (It took: {2}ms)", mbrImport.getLine(), currentTime - this.startTime, currentTime - previousTime));
      
      previousTime = currentTime;
    }

    boolean isCreate = !mbrImport.isError();
    Member member = mbrImport.getMember();
    boolean isCreation = mbrImport.isCreate();
    
    boolean isCreateAccount = isAccountImport() && isCreation;
    boolean willSendEmail = isCreateAccount && hasToSendEmail;
    
    // Check for limitation if Account import & creation
    if (isCreate && willSendEmail) {
      // Member-class imports compare only the base, which does not grow during the loop. DB-member
      // imports add createActiveCount. Example: base 8, limit 10 saves two creations, then skips
      // the rest.
      isCreate = useMemberClass? checkLimitController() : checkLimitController(createActiveCount);
    }
    
    // Do Login sync
    // computeLogin was made during prepareImport
    boolean isUpdateAccount = !isCreation && mbrImport.getMember() != null && mbrImport.getMember().isAccount();
    boolean isCreateOrUpdateAccount = isCreateAccount || isUpdateAccount;
    // Login validation applies to account creations and to updates of account members, but not to
    // contacts.
    if (isCreate && isCreateOrUpdateAccount) { 
      isCreate = validateLogin(mbrImport);
    }
    
    if (isCreate) {
      isCreate = save(mbrImport);
    }
    // Ids are recorded only after a successful save. The login goes into loginInfoMap so later
    // lines see it as taken, and the member is queued for the next email batch.
    if (isCreate && member != null) {
      if (isCreation) {
        createdMembersIdList.add(member.getId());
        createCount = createdMembersIdList.size();
        
        loginInfoMap.put(member.getLogin(), mbrImport);
        
        membersToEmailList.add(mbrImport);
        
        incrementActiveCount();
      }
      else {
        updatedMembersIdList .add(member.getId());
        updateCount = updatedMembersIdList.size();
      }
    }
  }
  
  /**
   * performSave's result decides success. Only DB-member saves count toward the commit interval.
   */
  private boolean save(MemberImport mbrImport) {
    if (Util.isEmpty(mbrImport)) {
      throw new IllegalArgumentException("mbrImport argument must not be null.");
    }
    
    if (!useMemberClass) {
      dbOperationsCount++;
    }
    
    return mbrImport.performSave(getImportAuthor());
  }
  
  private boolean checkLimitController() {
    return checkLimitController(0);
  }
  
  /**
   * Limit is the guest limit for guest imports, else the member or DB-member limit. The check is
   * strict, so reaching the limit exactly fails: base 95, count 5, limit 100 gives false.
   */
  private boolean checkLimitController(int memberToBeImportCount) {
    
    int limit;
    
    if (isGuest()) {
      limit = guestLimit;
    }
    else {
      limit = useMemberClass? memberLimit : dbmemberLimit;
    }
    
    long total = activeMemberCountBase + memberToBeImportCount;
    if (logger.isDebugEnabled()) {
      String str;
      if (isGuest()) {
        str = "Guests";
      }
      else {
        str = useMemberClass ? "JStore" : "DB";
      }
      logger.debug(MessageFormat.format("Checking {0} Limit before import + being imported/limit: {1} / {2}",  str, activeMemberCountBase + " + " + memberToBeImportCount, limit));
    }
    
    return total < limit;
  }
  
  /**
   * A missing or absent file yields a status carrying an empty-field property for the CSV file
   * label. Otherwise only the first record is read and its column count compared with
   * expectedColumnCount; a match returns the shared ControllerStatus.OK.
   */
  public ControllerStatus validateCsvFile() throws IOException {
    long startTime = logger.isTraceEnabled() ? System.currentTimeMillis() : 0;
    if (logger.isTraceEnabled()) {
      logger.trace("validateCsvFile is called");
    }
    ControllerStatus status = new ControllerStatus();
    if (csvFile != null && csvFile.exists()) {
      CsvReader reader = new CsvReader(csvFile.getAbsolutePath(), separator.charAt(0));
      boolean hasValidFile = false;
      if (reader.readRecord()) {
        hasValidFile = reader.getColumnCount() == expectedColumnCount;
      }
      reader.close();
      if (logger.isTraceEnabled()) {
        long endTime = System.currentTimeMillis();
        String duration = ((endTime - startTime) > 1000) ? DateUtil.formatDuration(endTime - startTime) : (endTime - startTime) + "ms";
        logger.trace(MessageFormat.format("validateCsvFile: end after {0}", duration));
      }
      if (!hasValidFile) {
        status.setMessage(JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX+"error.bad-format"));
        return status;
      }
      else {
        return ControllerStatus.OK;
      }
    }
    else {
      logger.warn("No csv file has been uploaded.");
      status.setProp("msg.edit.empty-field", JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX + "steps.0.csv-file.label"), null);
      return status;
    }
  }

  /**
   * On FileNotFoundException the reader keeps its previous value (null for a fresh manager), which
   * prepareImport checks. Empty records are kept so lineNumber stays aligned with record
   * positions.
   */
  private void initCsvReader(File file) {
    if (logger.isTraceEnabled()) {
      logger.trace("initCsvReader is called");
    }
    
    if (file == null) {
      logger.warn("csv file should not be null.");
      return;
    }
    try {
      csvReader = new CsvReader(file.getAbsolutePath(), separator.charAt(0));
    }
    catch (FileNotFoundException e) {
      logger.error("FileNotFoundException while initializing the csv reader on csv file : " + e, e);
    }
    if (csvReader != null) {
      csvReader.setSkipEmptyRecords(false);
    }
  }

  /**
   * Returns the selected group ids that also belong to one of the proposed workspaces, or an empty
   * array when either input is empty.
   */
  public String[] filterGroupsToProposedWorkspaces(String[] selectedGroupIds, Set<Workspace> memberProposedWorkspaceSet) {
    if (!Util.isEmpty(selectedGroupIds) && !Util.isEmpty(memberProposedWorkspaceSet)) {
      Set<Group> selectedGroups = JcmsUtil.idCollectionToDataSet(Arrays.asList(selectedGroupIds), Group.class);
      Set<Group> proposedGroups = new TreeSet<>();
      for (Workspace ws : memberProposedWorkspaceSet) {
        proposedGroups.addAll(ws.getGroupSet());
      }
      Set<Group> filteredGroups = Util.interSet(selectedGroups, proposedGroups);
      return JcmsUtil.dataCollectionToIdList(filteredGroups).toArray(new String[0]);
    }
    return new String[0];
  }
  
  protected void computeLogin(MemberImport mbrImport) {
    if(!mbrImport.isCreate()) {
      return;
    }
    
    if (mbrImport.getMember() != null && mbrImport.getMember().isContact()) {
      throw new IllegalArgumentException("computeLogin(MemberImport) should not be called for Contact Members.");
    }
    
    long startTime = logger.isTraceEnabled()? System.currentTimeMillis() : 0;
    
    String email = mbrImport.getEmail();
    Member member = channel.getMemberFromEmail(email);
    
    // Do not overwrite login if email already exist
    if (member != null) {
      return;
    }
    
    String login = Util.getString(email.substring(0, email.lastIndexOf('@')), "");
    String proposedLogin = login;
    
    if(logger.isTraceEnabled()) {
      logger.trace("[l." + mbrImport.getLine() + "] Email -> proposed Login: " + email + " -> " + login);
    }
    
    // Candidates are checked against channel members and members created earlier in this run.
    member = internalGetMemberFromLogin(login);
    
    int index = 1;
    
    while (member != null) {
      login = proposedLogin + (index++);
      member = internalGetMemberFromLogin(login);
    }

    mbrImport.getMember().setLogin(login);
    
    if(logger.isTraceEnabled()) {

      long endTime = System.currentTimeMillis();
      logger.trace("[l." + mbrImport.getLine() + "] login computation in : " + (endTime - startTime) + " ms ( It took : " + (endTime - startTime) + " ms)");
    }
    if (logger.isDebugEnabled()) {
      logger.debug("[l." + mbrImport.getLine() + "] Email -> free Login: " + email + " -> " + login);
    }
  }
  
  /**
   * Looks up the channel first, then logins of members saved by this import. It returns null only
   * if neither knows the login.
   */
  protected Member internalGetMemberFromLogin(String login) {
    Member member = channel.getMemberFromLogin(login);
    if (member != null) {
      return member;
    }
    
    MemberImport parsedMember = loginInfoMap.get(login);
    if (parsedMember != null) {
      return parsedMember.getMember();
    }
    return null;
  }
  
  /**
   * A provided login must be free or owned by a member with the same email; otherwise the line is
   * marked as an error and false is returned. A creation without a login gets one from
   * computeLogin, and an update without one passes.
   */
  private boolean validateLogin(MemberImport mbrImport) {
    if (mbrImport == null) {
      throw new IllegalArgumentException("memberImport argument must not be null.");
    }
    if (mbrImport.getMember() != null && mbrImport.getMember().isContact()) {
      throw new IllegalArgumentException("validateLogin(MemberImport) should not be called for Contact Members.");
    }
    
    String login = mbrImport.getLogin();
    String email = mbrImport.getEmail();
    int lineNum = mbrImport.getLine();
    boolean keepLogin = Util.notEmpty(login);
    boolean loginIsAvailable = keepLogin && isLoginAvailable(login, email);  
    if (keepLogin && !loginIsAvailable) {
      if (logger.isDebugEnabled()) {
        logger.debug("[" + lineNum + "]. Provided login \"" + login + "\" is already used by another Member. Skip creation of:" + mbrImport);
      }
      mbrImport.setError(true);
      mbrImport.setMessage(JcmsUtil.glp(userLang, LANG_PROPERTY_PREFIX + "line-error.used-login"));
      return false;
    }
    else {
      if (mbrImport.isCreate()) {
        if (!keepLogin) {
          // the login may already have been computed during prepareImport
          computeLogin(mbrImport);
        }
      }
      else {
        if (!keepLogin) {
          // no login provided for an update, nothing to validate
          return true;
        }
      }
    }
    return true;
  }
  
  /**
   * An empty login is rejected with an exception. A null owner email is compared as "", so it
   * never matches a non-empty wanted email.
   */
  private boolean isLoginAvailable(String login, String wantedOwnerEmail) {
    if (Util.isEmpty(login)) {
      throw new IllegalArgumentException("login argument must not be null.");
    }
    
    // Check DB but also on current Import
    Member member = internalGetMemberFromLogin(login);
    if (member == null) {
      return true;
    }
    else {
      return Util.getString(member.getEmail(), "").equals(wantedOwnerEmail);
    }
  }
  
  /**
   * Only account imports that send email count active creations, which are the only cases the
   * limit checks apply to.
   */
  private void incrementActiveCount() {
    if (hasToSendEmail && isAccountImport()) {
      createActiveCount++;
    }
  }
  
  /**
   * A new transaction is begun right after the commit so later saves have one open. Any exception
   * is logged and the import continues.
   */
  private void manageDatabaseCommit() { // commit transaction management
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Commiting the transaction after " + dbOperationsCount + " operations on DB." );
      }
      HibernateUtil.commitTransaction();
      HibernateUtil.beginTransaction();
    }
    catch (Exception e) {
      logger.error("An exception occured while commit/begin the transaction", e);
    }
  }
  
  /**
   * The queue is snapshotted and replaced, so the batch owns its array and members added later go
   * into the next batch.
   */
  private void performBatchSendEmails() {
    
    MemberImport[] mbrArray = membersToEmailList.toArray(new MemberImport[0]);
    membersToEmailList = new ArrayList<>(); // reset cache
    
    // Under the daldator.junit system property, mails are sent synchronously so tests can see them.
    // Otherwise they are deferred through the common alarm manager.
    if (Util.toBoolean(System.getProperty("daldator.junit"), false)) {
      // With the daldator.junit property set, each member is mailed synchronously; otherwise an
      // alarm is scheduled.
      for (MemberImport mbrImport : mbrArray) {
        sendEmail(mbrImport);
      }
    } 
    else {
      
      // The alarm fires `seconds` after now, e.g. 60 seconds gives now + 60000 ms. If the date is
      // rejected as past, the error is logged and this batch is not mailed.
      Date copyDate = new Date(System.currentTimeMillis() + (1000L * seconds));
      SendActivationMailAlarmListener alarmListener = new SendActivationMailAlarmListener(mbrArray);
      
      try {
        channel.getCommonAlarmManager().addAlarm(new AlarmEntry(copyDate, alarmListener));
      }
      catch (PastDateException e) {
        logger.error(e, e);
      }
    }
  }
  
  /**
   * Only persisted members are mailed. MailPasswordHandler's change-password operation runs for
   * the member with the default admin as the logged member and no redirect. A failed validation or
   * IOException is logged, not raised.
   */
  private void sendEmail(MemberImport mbrImport) {
    Member mbr = mbrImport.getMember();
    if (mbr != null && mbr.isPersisted()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Prepare to send Email to [" + mbr + " (" + JcmsUtil.getId(mbr) + ")], using email: " + mbr.getEmail());
      }

      MailPasswordHandler job = new MailPasswordHandler();
      job.setNoRedirect(true);
      job.setOpChangePassword(true);
      job.setMbrId(mbr.getId());
      job.setLoggedMember(channel.getDefaultAdmin());
      try {
        if (job.validateOpChangePassword()) {
          job.performOpChangePassword();
        }
        else {
          logger.warn("Member [" + mbr + " (" + JcmsUtil.getId(mbr) + ")] could not be notified by email.");
        }
      }
      catch (IOException e) {
        logger.warn("Error during mail sending : " + e, e);
      }
    }
    else {
      logger.warn("Trying to send an Email too early to a null or non persisted Member [" + mbr + " (" + JcmsUtil.getId(mbr) + ")].");
    }
  }
  
  /**
   * Inner, non-static class, so each instance holds its manager and calls the manager's sendEmail
   * when the alarm fires.
   */
  public class SendActivationMailAlarmListener extends TransactionalAlarmListener {
    
    private final Logger logger = Logger.getLogger(SendActivationMailAlarmListener.class);
    
    private MemberImport[] mbrArray = null;
    
    public SendActivationMailAlarmListener (MemberImport[] mbrArray) {
      this.mbrArray = mbrArray;
    }
    
    /**
     * An empty array does nothing. Since the loop is inside one try, a Throwable from one member
     * is logged and stops the rest of the batch.
     */
    @Override
    public void handleTransactionalAlarm (AlarmEntry entry) {
      if (Util.isEmpty(mbrArray)) {
        return;
      }
      
      logger.info("Sending account activation mail to " + mbrArray.length + " member(s) (batch)");
      
      if (logger.isDebugEnabled()) {
        logger.debug("Starting a Thread on sending Emails to " + mbrArray.length + " members.");
      }
      
      try {
        for (MemberImport mbrImport: mbrArray) {
          sendEmail(mbrImport);
        }
      }
      catch (Throwable e) {
        logger.warn("An exception occured while sending mail", e);
      }
    }
  }
  
  /**
   * An author set here is used as is and skips the lazy lookup in getImportAuthor.
   */
  public void setImportAuthor (Member loggedMember) {
    this.importAuthor = loggedMember;
  }
  
  /**
   * The author is resolved lazily: first the current logged member, then the default admin. If a
   * member with id "$id.import-mgr.import-author" exists, that member is used instead of the
   * default admin.
   */
  public Member getImportAuthor () {
    // The result is cached in importAuthor, so later calls ignore changes to the logged member. A
    // null result is not cached, and the lookup is retried on the next call.
    if (importAuthor == null) {
      Member loggedMember = channel.getCurrentLoggedMember();
      if (loggedMember != null) {
        if (logger.isTraceEnabled()) {
          logger.trace(MessageFormat.format("Init import author with current loggedMember: {0}", JcmsUtil.dataToString(loggedMember)));
        }
        importAuthor = loggedMember;
      }
      else {
        importAuthor = channel.getMember("$id.import-mgr.import-author");
        if (importAuthor == null) {
          Member admin = channel.getDefaultAdmin();
          if(logger.isTraceEnabled() && admin != null) {
            logger.trace(MessageFormat.format("No import author was set. Using default: {0}", JcmsUtil.dataToString(admin)));
          }
          
          importAuthor = admin;
        }
      }
    }
    return importAuthor;
  }

}
