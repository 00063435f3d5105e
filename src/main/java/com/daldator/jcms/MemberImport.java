package com.daldator.jcms;

import com.csvreader.CsvReader;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.util.Util;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One line of a member CSV import, and the member it creates or updates.
 * <p>
 * A line has {@link #COLUMN_COUNT} columns, in this order: login, salutation, first name, name,
 * email, job title, organization, department, phone, mobile, address, postal code, locality,
 * country, language. The email identifies the member: a line whose email belongs to an existing
 * member updates it (empty columns leave its values unchanged), any other line creates a member.
 * A created account gets a password nobody knows, to be set through the activation mail.
 * <p>
 * A line which does not have the expected number of columns is a blocking error: the file is not
 * imported.
 *
 * @see MemberImportManager
 */
public class MemberImport {

  /** Number of columns of a line. */
  public static final int COLUMN_COUNT = 15;

  public static final int LOGIN = 0;
  public static final int SALUTATION = 1;
  public static final int FIRST_NAME = 2;
  public static final int NAME = 3;
  public static final int EMAIL = 4;
  public static final int JOB_TITLE = 5;
  public static final int ORGANIZATION = 6;
  public static final int DEPARTMENT = 7;
  public static final int PHONE = 8;
  public static final int MOBILE = 9;
  public static final int ADDRESS = 10;
  public static final int POSTAL_CODE = 11;
  public static final int LOCALITY = 12;
  public static final int COUNTRY = 13;
  public static final int LANGUAGE = 14;

  private static final Channel channel = Channel.getChannel();

  private int line;
  private String[] values = new String[0];

  private boolean useMemberClass = true;
  private int usage = Member.USAGE_ACCOUNT;
  private Member author;
  private Collection<String> groupIds;

  /** The member to create, or the update instance of the member to update. */
  private Member member;
  private Boolean create;

  private boolean error;
  private boolean blockingError;
  private String message;

  /**
   * A line of the file, as read. Its columns are counted with the given separator: a line which
   * does not have {@link #COLUMN_COUNT} columns is a blocking error.
   *
   * @param line the number of the line in the file
   * @param rawLine the text of the line
   * @param separator the CSV separator, only its first character is used
   * @param userLang the language of the messages
   */
  public MemberImport(int line, String rawLine, String separator, String userLang) {
    this.line = line;
    int columnCount = 0;
    CsvReader reader = new CsvReader(new StringReader(Util.getString(rawLine, "")), separator.charAt(0));
    try {
      if (reader.readRecord()) {
        columnCount = reader.getColumnCount();
      }
    } catch (IOException e) {
      columnCount = -1;
    } finally {
      reader.close();
    }
    if (columnCount != COLUMN_COUNT) {
      error = true;
      blockingError = true;
      message = JcmsUtil.glp(userLang, MemberImportManager.LANG_PROPERTY_PREFIX + "error.bad-column-count", line, columnCount, COLUMN_COUNT);
    }
  }

  /**
   * The values of the current record of the reader.
   *
   * @param reader a reader positioned on a record
   * @throws IOException if the values cannot be read
   */
  public MemberImport(CsvReader reader) throws IOException {
    this.line = (int) reader.getCurrentRecord() + 1;
    this.values = reader.getValues();
  }

  /**
   * Takes the values read by another MemberImport.
   *
   * @param other the values to copy
   */
  public void copy(MemberImport other) {
    this.values = other.values == null ? new String[0] : other.values.clone();
    this.create = null;
  }

  /**
   * @param index the index of a column
   * @return the trimmed value of the column, or null when it is empty or absent
   */
  protected String getValue(int index) {
    if (values == null || index >= values.length || values[index] == null) {
      return null;
    }
    String value = values[index].trim();
    return value.length() == 0 ? null : value;
  }

  public String getLogin() {
    return getValue(LOGIN);
  }

  public String getFirstName() {
    return getValue(FIRST_NAME);
  }

  public String getName() {
    return getValue(NAME);
  }

  public String getEmail() {
    return getValue(EMAIL);
  }

  /**
   * @return true when no member has the email of this line: the line creates a member
   */
  public boolean isCreate() {
    if (create == null) {
      String email = getEmail();
      create = Util.isEmpty(email) || channel.getMemberFromEmail(email) == null;
    }
    return create.booleanValue();
  }

  /**
   * Prepares the member of this line: a new member for a creation, the update instance of the
   * member with this email otherwise, filled with the values of the line and the groups.
   */
  public void updateMember() {
    Member existing = Util.isEmpty(getEmail()) ? null : channel.getMemberFromEmail(getEmail());
    create = existing == null;
    if (create) {
      member = useMemberClass ? new Member() : new DBMember();
      member.setAuthor(author);
      member.setUsage(usage);
      if (usage == Member.USAGE_ACCOUNT) {
        // Nobody knows this password: the member sets his own through the activation mail.
        member.setPassword(channel.crypt(UUID.randomUUID().toString()));
      }
    } else {
      member = (Member) existing.getUpdateInstance();
    }

    if (getLogin() != null) {
      member.setLogin(getLogin());
    }
    if (getValue(SALUTATION) != null) {
      member.setSalutation(getValue(SALUTATION));
    }
    if (getFirstName() != null) {
      member.setFirstName(getFirstName());
    }
    if (getName() != null) {
      member.setName(getName());
    }
    if (getEmail() != null) {
      member.setEmail(getEmail());
    }
    if (getValue(JOB_TITLE) != null) {
      member.setJobTitle(getValue(JOB_TITLE));
    }
    if (getValue(ORGANIZATION) != null) {
      member.setOrganization(getValue(ORGANIZATION));
    }
    if (getValue(DEPARTMENT) != null) {
      member.setDepartment(getValue(DEPARTMENT));
    }
    if (getValue(PHONE) != null) {
      member.setPhone(getValue(PHONE));
    }
    if (getValue(MOBILE) != null) {
      member.setMobile(getValue(MOBILE));
    }
    if (getValue(ADDRESS) != null) {
      member.setAddress(getValue(ADDRESS));
    }
    if (getValue(POSTAL_CODE) != null) {
      member.setPostalCode(getValue(POSTAL_CODE));
    }
    if (getValue(LOCALITY) != null) {
      member.setLocality(getValue(LOCALITY));
    }
    if (getValue(COUNTRY) != null) {
      member.setCountry(getValue(COUNTRY));
    }
    if (getValue(LANGUAGE) != null) {
      member.setLanguage(getValue(LANGUAGE));
    }

    if (Util.notEmpty(groupIds)) {
      for (String groupId : groupIds) {
        Group group = channel.getGroup(groupId);
        if (group != null) {
          member.addGroup(group);
        }
      }
    }
  }

  /**
   * The context given to the data controllers of the member: the raw values of the line under
   * {@link MemberImportManager#MEMBER_DC_SRC_COLUMNS_KEY}, so that a controller may read them.
   */
  public Map<String, Object> getDataControllerContext() {
    Map<String, Object> context = new HashMap<>();
    context.put(MemberImportManager.MEMBER_DC_SRC_COLUMNS_KEY, values);
    return context;
  }

  /**
   * Creates or updates the member of this line, once checked by the data controllers.
   *
   * @param mbr the member performing the import
   * @return true if the member was saved; otherwise the line is in error with the reason
   */
  public boolean performSave(Member mbr) {
    if (member == null || error) {
      return false;
    }
    Map<String, Object> context = getDataControllerContext();
    ControllerStatus status = create ? member.checkCreate(mbr, context) : member.checkUpdate(mbr, context);
    if (status.hasFailed()) {
      if (!create && member.isDBData()) {
        // Keep the refused changes out of the session.
        HibernateUtil.evict(member);
      }
      error = true;
      message = status.getMessage(Util.getString(mbr == null ? null : mbr.getLanguage(), channel.getLanguage()));
      return false;
    }
    if (create) {
      member.performCreate(mbr, context);
    } else {
      member.performUpdate(mbr, context);
    }
    return true;
  }

  public Member getMember() {
    return member;
  }

  /**
   * @return the number of the line in the file
   */
  public int getLine() {
    return line;
  }

  public boolean isError() {
    return error;
  }

  public void setError(boolean error) {
    this.error = error;
  }

  /**
   * @return true when the line does not have the expected columns: the file cannot be imported
   */
  public boolean isBlockingError() {
    return blockingError;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Sets the message of the line. A blocking error keeps its own message, which tells why the file
   * cannot be imported.
   */
  public void setMessage(String message) {
    if (blockingError) {
      return;
    }
    this.message = message;
  }

  public void setAuthor(Member author) {
    this.author = author;
  }

  public void setGroupIds(Collection<String> groupIds) {
    this.groupIds = groupIds;
  }

  public void setUsage(int usage) {
    this.usage = usage;
  }

  public void setUseMemberClass(boolean useMemberClass) {
    this.useMemberClass = useMemberClass;
  }

  @Override
  public String toString() {
    return "MemberImport[line=" + line + ", email=" + getEmail() + ", login=" + getLogin() + ", create=" + create + ", error=" + error + "]";
  }

}
