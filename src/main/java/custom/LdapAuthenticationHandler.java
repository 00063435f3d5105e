package custom;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Group;
import com.daldator.jcms.GroupListener;
import com.daldator.jcms.Member;
import com.daldator.jcms.authentication.AuthenticationContext;
import com.daldator.jcms.authentication.AuthenticationHandler;
import com.daldator.jcms.authentication.handlers.HttpDigestAuthenticationHandler;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.ldap.LdapManager;
import com.daldator.jcms.ldap.SyncLdapHandler;
import com.daldator.ldap.LDAPConfiguration;
import com.daldator.ldap.LDAPMapper;
import com.daldator.util.Util;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.log4j.Logger;

/**
 * Logs members in against the LDAP directory and keeps their accounts in step with it.
 * <p>
 * A login is accepted when the directory holds an entry for it (found with the user filter of the
 * LDAP configuration of the login) and the password binds as that entry. The member is then
 * created or updated from the entry: the member fields named by the <code>ldap.mapping.*</code>
 * properties and, with <code>ldap.synchronize-groups.enable</code>, the groups bound to an LDAP
 * group DN. LdapManager, SyncLdapHandler and HttpDigestAuthenticationHandler use the same
 * synchronization for one login, one entry or one group.
 * </p>
 */
public class LdapAuthenticationHandler extends AuthenticationHandler {

  private static final Logger logger = Logger.getLogger(LdapAuthenticationHandler.class);

  /**
   * Runs before SimpleAuthenticationHandler checks the local password.
   */
  public static final int ORDER_LDAP_HANDLER = -65;

  /**
   * The attributes read for a user entry: all user attributes, since the mapping properties may
   * name any of them.
   */
  public static final String[] USER_ATTRIBUTES = { "*" };

  /**
   * Groups already synchronized by the running full or group synchronization of this thread.
   */
  private static final ThreadLocal<Set<Group>> synchronizedGroups = new ThreadLocal<Set<Group>>();

  /**
   * The member fields set from the entry, by key of their <code>ldap.mapping.*</code> property.
   */
  private static final Map<String, Field> FIELDS = new LinkedHashMap<String, Field>();

  static {
    FIELDS.put("name", new Field(Member::getName, Member::setName));
    FIELDS.put("f-name", new Field(Member::getFirstName, Member::setFirstName));
    FIELDS.put("mail", new Field(Member::getEmail, Member::setEmail));
    FIELDS.put("salut", new Field(Member::getSalutation, Member::setSalutation));
    FIELDS.put("organization", new Field(Member::getOrganization, Member::setOrganization));
    FIELDS.put("department", new Field(Member::getDepartment, Member::setDepartment));
    FIELDS.put("job", new Field(Member::getJobTitle, Member::setJobTitle));
    FIELDS.put("phone", new Field(Member::getPhone, Member::setPhone));
    FIELDS.put("mobile", new Field(Member::getMobile, Member::setMobile));
    FIELDS.put("address", new Field(Member::getAddress, Member::setAddress));
    FIELDS.put("street", new Field(Member::getStreet, Member::setStreet));
    FIELDS.put("postOfficeBox", new Field(Member::getPoBox, Member::setPoBox));
    FIELDS.put("postalCode", new Field(Member::getPostalCode, Member::setPostalCode));
    FIELDS.put("locality", new Field(Member::getLocality, Member::setLocality));
    FIELDS.put("region", new Field(Member::getRegion, Member::setRegion));
    FIELDS.put("country", new Field(Member::getCountry, Member::setCountry));
    FIELDS.put("language", new Field(Member::getLanguage, Member::setLanguage));
    FIELDS.put("info", new Field(Member::getInfo, Member::setInfo));
  }

  private static final LdapAuthenticationHandler singleton = new LdapAuthenticationHandler(ORDER_LDAP_HANDLER);

  public static LdapAuthenticationHandler getInstance() {
    return singleton;
  }

  private LdapAuthenticationHandler(int order) {
    super(order);
  }

  // ------------------------------------------------------------------
  // Login
  // ------------------------------------------------------------------

  @Override
  public void login(AuthenticationContext ctx) throws IOException {
    String login = ctx.getLogin();
    String password = ctx.getPassword();
    if (!ctx.isLogged() && ctx.isCredentialProvided() && Util.notEmpty(login) && Util.notEmpty(password)
        && channel.isLdapEnabled()) {
      ctx.throttleIfNeeded(login, getClass());
      Member member = authenticate(login, password);
      if (member != null && member.isValidAccount()) {
        logger.debug("Authentication processed using LDAP for login \"" + login + "\"");
        ctx.setLoggedMember(member);
        HttpDigestAuthenticationHandler.updateHA1OfLoggedMember(member, password);
      }
    }
    ctx.doChain();
  }

  /**
   * Binds as the LDAP entry of the login with the password and, when it succeeds, returns the
   * member synchronized from it (or the existing member when
   * <code>ldap.synchronize-auth.enable</code> is false). As at a synchronization, the LDAP account
   * of a login that the directory no longer holds is disabled.
   *
   * @return the member, or null when the directory refuses the login
   */
  public static Member authenticate(String login, String password) {
    LDAPConfiguration conf = LdapManager.getInstance().getLDAPConfigurationFromLogin(login);
    if (conf == null || !conf.isEnabled()) {
      return null;
    }
    LDAPMapper mapper = new LDAPMapper(conf);
    try {
      if (!mapper.isConnected()) {
        logger.warn("Could not connect to LDAP to authenticate \"" + login + "\"", mapper.getLastException());
        return null;
      }
      if (!channel.getBooleanProperty("ldap.synchronize-auth.enable", true)) {
        SearchResultEntry entry = findUserEntry(mapper, conf, login);
        return entry != null && bind(conf, entry.getDN(), password) ? channel.getMemberFromLogin(login, isCaseSensitive()) : null;
      }
      return synchronizeAccount(mapper, login, password, channel.getDefaultAdmin(), true, true);
    } catch (LDAPException ex) {
      logger.warn("Could not search LDAP for login \"" + login + "\"", ex);
      return null;
    } finally {
      mapper.disconnect();
    }
  }

  // ------------------------------------------------------------------
  // Synchronization
  // ------------------------------------------------------------------

  /**
   * Starts recording, for this thread, the groups synchronized by a run, so that each one is
   * marked as synchronized once.
   */
  public static void initSynchronizedGroupsCache() {
    synchronizedGroups.set(new HashSet<Group>());
  }

  /**
   * Ends the recording started by {@link #initSynchronizedGroupsCache()}.
   */
  public static void clearSynchronizedGroupsCache() {
    synchronizedGroups.remove();
  }

  /**
   * Synchronizes the member of the login with its LDAP entry.
   *
   * @param mapper a connected mapper of the LDAP configuration of the login
   * @param login the login
   * @param password the password given at login, or null
   * @param opAuthor the member recorded as author of the changes
   * @param bind true to accept the entry only if the password binds as it
   * @param disableIfMissing true to disable the LDAP account of the login when the directory no
   *          longer holds its entry
   * @return the synchronized member, or null when the entry is missing, the bind fails or the
   *         member could not be written
   */
  public static Member synchronizeAccount(LDAPMapper mapper, String login, String password, Member opAuthor,
                                          boolean bind, boolean disableIfMissing) {
    if (mapper == null || !mapper.isConnected() || Util.isEmpty(login)) {
      return null;
    }
    LDAPConfiguration conf = LdapManager.getInstance().getLDAPConfigurationFromLogin(login);
    SearchResultEntry entry;
    try {
      entry = findUserEntry(mapper, conf, login);
    } catch (LDAPException ex) {
      logger.warn("Could not search LDAP for login \"" + login + "\"", ex);
      return null;
    }
    if (entry == null) {
      if (disableIfMissing) {
        disableAccount(login, opAuthor);
      }
      return null;
    }
    if (bind && !bind(conf, entry.getDN(), password)) {
      return null;
    }
    return updateOrCreateAccount(mapper, entry, bind ? password : null, opAuthor);
  }

  /**
   * Creates or updates the member of an LDAP user entry. A member whose LDAP synchronization is
   * turned off is returned as it is.
   *
   * @param mapper a connected mapper, used to read the groups and the manager of the user
   * @param entry the user entry, read with {@link #USER_ATTRIBUTES}
   * @param password a password that was bound as the entry, kept as local password; or null
   * @param opAuthor the member recorded as author of the changes
   * @return the member, or null when the entry has no login or the member could not be written
   */
  public static Member updateOrCreateAccount(LDAPMapper mapper, SearchResultEntry entry, String password, Member opAuthor) {
    return updateOrCreateAccount(mapper, entry, password, opAuthor, null);
  }

  /**
   * Synchronizes the JCMS group bound to an LDAP group DN: its members become the LDAP members of
   * the group, created or updated from their entries, and LDAP accounts no longer listed leave it.
   * The progress is reported to {@link SyncLdapHandler}.
   */
  public static void synchronizeGroup(LDAPMapper mapper, Group group, Member opAuthor) throws LDAPException {
    if (mapper == null || group == null || Util.isEmpty(group.getLdapDN())) {
      return;
    }
    LDAPConnection connection = mapper.getLDAPConnection();
    String memberAttr = channel.getProperty("ldap.grp-mapping.member", "member");
    SearchResultEntry groupEntry = connection.getEntry(group.getLdapDN(), memberAttr);
    if (groupEntry == null) {
      logger.warn("LDAP group '" + group.getLdapDN() + "' of group '" + group.getName() + "' was not found");
      return;
    }
    markGroupSynchronized(group, opAuthor, true);
    SyncLdapHandler.updateLdapGroupSyncProgressInformation(SyncLdapHandler.SYNC_PROGRESS_GROUP_UPDATED, group);

    Set<Member> ldapMembers = new HashSet<Member>();
    String[] memberDNs = groupEntry.getAttributeValues(memberAttr);
    if (memberDNs != null) {
      for (String dn : memberDNs) {
        SearchResultEntry userEntry = connection.getEntry(dn, USER_ATTRIBUTES);
        if (userEntry == null) {
          continue;
        }
        int[] outcome = new int[1];
        Member member = updateOrCreateAccount(mapper, userEntry, null, opAuthor, outcome);
        if (member == null) {
          continue;
        }
        if (!member.getDeclaredGroupSet().contains(group)) {
          Set<Group> groups = new HashSet<Group>(member.getDeclaredGroupSet());
          groups.add(group);
          member = writeGroups(member, groups, opAuthor);
          outcome[0] = outcome[0] == 0 ? 2 : outcome[0];
        }
        ldapMembers.add(member);
        if (outcome[0] == 1) {
          SyncLdapHandler.updateLdapGroupSyncProgressInformation(SyncLdapHandler.SYNC_PROGRESS_MEMBER_CREATED, member);
        } else if (outcome[0] == 2) {
          SyncLdapHandler.updateLdapGroupSyncProgressInformation(SyncLdapHandler.SYNC_PROGRESS_MEMBER_UPDATED, member);
        }
        SyncLdapHandler.updateLdapGroupSyncProgressInformation(SyncLdapHandler.SYNC_PROGRESS_MEMBER_TREATED, member);
      }
    }

    // LDAP accounts that are no longer members of the LDAP group leave the JCMS group
    for (Member member : new HashSet<Member>(group.getMemberSet())) {
      if (member.isLdapAccount() && member.getLdapSync() && !ldapMembers.contains(member)
          && member.getDeclaredGroupSet().contains(group)) {
        Set<Group> groups = new HashSet<Group>(member.getDeclaredGroupSet());
        groups.remove(group);
        writeGroups(member, groups, opAuthor);
      }
    }
    SyncLdapHandler.updateLdapGroupSyncProgressInformation(SyncLdapHandler.SYNC_PROGRESS_GROUP_TREATED, group);
  }

  // ------------------------------------------------------------------
  // Internals
  // ------------------------------------------------------------------

  /**
   * @param outcome when not null, receives 0 if the member was left unchanged, 1 if it was created,
   *          2 if it was updated
   */
  private static Member updateOrCreateAccount(LDAPMapper mapper, SearchResultEntry entry, String password,
                                              Member opAuthor, int[] outcome) {
    String login = getMappedValue(entry, "login");
    if (entry == null || Util.isEmpty(login)) {
      return null;
    }
    Member existing = channel.getMemberFromLogin(login, isCaseSensitive());
    if (existing != null && !existing.getLdapSync()) {
      return existing;
    }

    Member member;
    if (existing == null) {
      member = LdapManager.getInstance().createDBMember() ? new DBMember() : new Member();
      member.setLogin(login);
      member.setUsage(Member.USAGE_ACCOUNT);
      member.setLdapSync(true);
      member.setPassword("*");
    } else {
      member = (Member) existing.getUpdateInstance();
    }

    boolean changed = existing == null || !existing.isLdapAccount();
    for (Map.Entry<String, Field> field : FIELDS.entrySet()) {
      String attr = channel.getProperty("ldap.mapping." + field.getKey(), "");
      if (Util.isEmpty(attr)) {
        continue;
      }
      String value = entry.getAttributeValue(attr);
      if (!Util.isSameContent(value, field.getValue().getter.apply(member))) {
        field.getValue().setter.accept(member, value);
        changed = true;
      }
    }
    Member manager = getManager(mapper, entry);
    if (manager != null && manager != member.getDeclaredManager() && manager != existing) {
      member.setDeclaredManager(manager);
      changed = true;
    }

    // An account found in the directory is enabled again; a bound password is kept locally
    if (Util.notEmpty(password) && !channel.checkCrypt(password, member.getPassword())) {
      member.setPassword(channel.crypt(password));
      changed = true;
    } else if (member.isDisabled()) {
      member.setPassword("*");
      changed = true;
    }

    if (channel.getBooleanProperty("ldap.synchronize-groups.enable", false)) {
      Set<Group> groups = getGroups(mapper, entry, member, opAuthor);
      if (!Util.isSameContent(groups, member.getDeclaredGroupSet())) {
        member.setDeclaredGroups(groups.toArray(new Group[groups.size()]));
        changed = true;
      }
    }

    if (!changed) {
      return existing;
    }
    member.setLastLdapSynchro(new Date());
    ControllerStatus status = existing == null ? member.checkCreate(opAuthor) : member.checkUpdate(opAuthor);
    if (status.hasFailed()) {
      logger.warn("Could not synchronize member '" + login + "' with LDAP entry '" + entry.getDN() + "': " + status);
      return existing;
    }
    if (existing == null) {
      member.performCreate(opAuthor);
    } else {
      member.performUpdate(opAuthor);
    }
    if (outcome != null) {
      outcome[0] = existing == null ? 1 : 2;
    }
    return existing == null ? member : channel.getMemberFromLogin(login, isCaseSensitive());
  }

  /**
   * The declared groups of the member once synchronized: its groups that are not bound to a group
   * DN of this directory, and the bound groups of the LDAP groups listing the entry.
   */
  private static Set<Group> getGroups(LDAPMapper mapper, SearchResultEntry entry, Member member, Member opAuthor) {
    LDAPConfiguration conf = LdapManager.getInstance().getLDAPConfigurationFromDN(entry.getDN());
    String groupSuffix = conf.getGroupSuffix();
    Set<Group> groups = new HashSet<Group>();
    for (Group group : member.getDeclaredGroupSet()) {
      String dn = group.getLdapDN();
      if (Util.isEmpty(dn) || Util.isEmpty(groupSuffix) || !dn.toLowerCase().endsWith(groupSuffix.toLowerCase())) {
        groups.add(group);
      }
    }
    String memberAttr = channel.getProperty("ldap.grp-mapping.member", "member");
    try {
      SearchResult result = mapper.getLDAPConnection().search(groupSuffix, SearchScope.SUB,
          Filter.createEqualityFilter(memberAttr, entry.getDN()), "1.1");
      for (SearchResultEntry groupEntry : result.getSearchEntries()) {
        Group group = GroupListener.getGroupFromDN(groupEntry.getDN());
        if (group != null) {
          markGroupSynchronized(group, opAuthor, false);
          groups.add(group);
        }
      }
    } catch (LDAPException ex) {
      logger.warn("Could not read the LDAP groups of '" + entry.getDN() + "'", ex);
      return new HashSet<Group>(member.getDeclaredGroupSet());
    }
    return groups;
  }

  /**
   * Records the synchronization date on the group: always when forced, else once per run (or once
   * at all outside a run).
   */
  private static void markGroupSynchronized(Group group, Member opAuthor, boolean force) {
    Set<Group> cache = synchronizedGroups.get();
    boolean first = cache != null ? cache.add(group) : group.getLastLdapSynchro() == null;
    if (!force && !first) {
      return;
    }
    Group updated = (Group) group.getUpdateInstance();
    updated.setLastLdapSynchro(new Date());
    if (updated.checkUpdate(opAuthor).isOK()) {
      updated.performUpdate(opAuthor);
    }
  }

  private static Member writeGroups(Member member, Set<Group> groups, Member opAuthor) {
    Member updated = (Member) member.getUpdateInstance();
    updated.setDeclaredGroups(groups.toArray(new Group[groups.size()]));
    if (updated.checkUpdate(opAuthor).isOK()) {
      updated.performUpdate(opAuthor);
    }
    return channel.getMemberFromLogin(member.getLogin(), isCaseSensitive());
  }

  /**
   * The member of the manager DN of the entry, when it is mapped and known.
   */
  private static Member getManager(LDAPMapper mapper, SearchResultEntry entry) {
    String managerDN = getMappedValue(entry, "manager");
    if (Util.isEmpty(managerDN)) {
      return null;
    }
    try {
      SearchResultEntry managerEntry = mapper.getLDAPConnection().getEntry(managerDN, USER_ATTRIBUTES);
      String managerLogin = getMappedValue(managerEntry, "login");
      return Util.isEmpty(managerLogin) ? null : channel.getMemberFromLogin(managerLogin, isCaseSensitive());
    } catch (LDAPException ex) {
      logger.debug("Could not read the manager '" + managerDN + "' of '" + entry.getDN() + "'", ex);
      return null;
    }
  }

  /**
   * Disables the enabled, synchronized LDAP account of the login.
   */
  private static void disableAccount(String login, Member opAuthor) {
    Member member = channel.getMemberFromLogin(login, isCaseSensitive());
    if (member == null || !member.isLdapAccount() || !member.getLdapSync() || member.isDisabled()) {
      return;
    }
    Member updated = (Member) member.getUpdateInstance();
    updated.disable();
    if (updated.checkUpdate(opAuthor).isOK()) {
      updated.performUpdate(opAuthor);
      logger.info("LDAP account '" + login + "' was disabled as it is no longer found in LDAP");
    }
  }

  /**
   * The single entry matching the user filter of the configuration for the login, or null.
   *
   * @throws LDAPException when the search fails, which tells nothing of the entry
   */
  private static SearchResultEntry findUserEntry(LDAPMapper mapper, LDAPConfiguration conf, String login) throws LDAPException {
    String filter = MessageFormat.format(conf.getUserFilter(), Filter.encodeValue(login));
    SearchResult result = mapper.getLDAPConnection().search(conf.getSuffix(), SearchScope.SUB, filter, USER_ATTRIBUTES);
    if (result.getEntryCount() != 1) {
      logger.debug(result.getEntryCount() + " LDAP entries found for login \"" + login + "\"");
      return null;
    }
    return result.getSearchEntries().get(0);
  }

  /**
   * Checks the password by binding as the entry, on a connection of its own.
   */
  private static boolean bind(LDAPConfiguration conf, String dn, String password) {
    if (Util.isEmpty(password)) {
      return false;
    }
    LDAPMapper mapper = new LDAPMapper(conf);
    try {
      if (!mapper.isConnected()) {
        return false;
      }
      mapper.getLDAPConnection().bind(dn, password);
      return true;
    } catch (LDAPException ex) {
      logger.debug("LDAP bind refused for '" + dn + "'", ex);
      return false;
    } finally {
      mapper.disconnect();
    }
  }

  private static String getMappedValue(SearchResultEntry entry, String key) {
    String attr = channel.getProperty("ldap.mapping." + key, "");
    return entry == null || Util.isEmpty(attr) ? null : entry.getAttributeValue(attr);
  }

  private static boolean isCaseSensitive() {
    return channel.getBooleanProperty("ldap.server.case-sensitive", false);
  }

  /**
   * A member field set from the directory.
   */
  private static class Field {
    final Function<Member, String> getter;
    final BiConsumer<Member, String> setter;

    Field(Function<Member, String> getter, BiConsumer<Member, String> setter) {
      this.getter = getter;
      this.setter = setter;
    }
  }
}
