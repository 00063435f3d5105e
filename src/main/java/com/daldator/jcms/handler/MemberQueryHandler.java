package com.daldator.jcms.handler;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.ReverseDataSelector;
import com.daldator.jcms.RightPolicyManager;
import com.daldator.jcms.member.MemberQueryPolicyManager;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * This class handles the logic of retrieving a Set of {@link Member} object from
 * user such as search or pagination.
 * 
 * Requests URLs on a member query handler instance has the following parameters:
 *   groupSet        is the comma separated set of group ids to be taken into account
 *   groupOffSet     is the comma separated set of group ids that should not be in the final result
 *   admin           is a boolean indicating if administrator filter should be on
 *   worker          is a boolean indicating if worker filter should be on
 *   usage           is the usage of you wish to look for
 *   recursive       is a boolean indicating if group hierarchy should be explored or not
 *   enabled         is a boolean indicating if active or disabled member should be considered
 *   externalauth    is a boolean indicating if external authentication members
 *   includeguest    is a boolean indicating if we wish to consider guests
 *   logged          is a boolean indicating if we wish to get only logged members
 *   limit           limits the number of members displayed
 *   oname           the name of the field on which the sort is performed
 *   sort            the order of the sort asc / desc
 *   workspace
 *   refinedworkspace
 *   text
 */
public class MemberQueryHandler extends AbstractMemberQueryHandler<Member> {

  public static final String REVISION = "$Revision: 135583 $";

  private static final Logger logger = Logger.getLogger(MemberQueryHandler.class);

  @Override
  protected Logger getLogger() {
    return logger;
  }

  /**
   * admin and worker only take effect while the matching filter flag is true; their setters turn
   * that flag on.
   */
  boolean admin;

  boolean adminFilterEnabled = false;

  boolean worker;

  boolean workerFilterEnabled = false;



  /**
   * Default Constructor of this class
   */
  public MemberQueryHandler() {
  }

  /**
   * Instantiates a MemberQueryHandler from a String query
   * @param query the raw string query
   */
  public MemberQueryHandler(String query) {
    this(query, null);
  }

  /**
   * Instantiates a MemberQueryHandler from a String query, and a HTTP request
   * 
   * @param query the raw string query
   * @param request the HTTP request. If provided, it is used to add request parameters to the query.
   */
  public MemberQueryHandler(String query, HttpServletRequest request) {
    init(query, request);
  }
  
  //----------------------------------------------------------
  // Parameters
  //----------------------------------------------------------

  @Override
  protected void parseQueryStringParam(String key, String[] values) {
    super.parseQueryStringParam(key, values);
    // Only the first value of a repeated parameter is read. A non-boolean value gives false but
    // still enables the filter.
    if (key.equals("admin")) {
      setAdmin(Util.toBoolean(values[0], false));
    } else if (key.equals("worker")) {
      setWorker(Util.toBoolean(values[0], false));
    }
  }

  @Override
  protected String printParams(QueryHandlerPrinter printer) {
    // A filter is printed only when enabled, so an unset filter stays unset when the query string
    // is rebuilt.
    if (isAdminFilterEnabled()) {
      printer.printParam("admin", getAdmin());
    }
    if (isWorkerFilterEnabled()) {
      printer.printParam("worker", getWorker());
    }
    return super.printParams(printer);
  }


  //----------------------------------------------------------
  // Query execution
  //----------------------------------------------------------

  @Override
  public String toString() {
    /* @formatter:off */
    return super.toString() + " admin=["+getAdmin()+"]"+" worker=["+getWorker()+"]";
    /* @formatter:on */
  }

  /**
   * Return the Set of the members that match parameters
   *
   * @return Set
  **/
  public Set<Member> getResultSet() {
    // Both overloads let MemberQueryPolicyManager adjust this handler before filtering and filter
    // the result afterwards.
    return this.getResultSet(null);
  }

  /**
   * Return the Set of members that match the request parameters
   * @param comparator result will be sorted using this comparator if not null 
   * @return Set
  **/
  public Set<Member> getResultSet(Comparator<? super Member> comparator) {
    
    /* @formatter:off */
    MemberQueryPolicyManager.getInstance().filterMemberQueryHandler(this, new HashMap<>());
    
    // Prepare initial data set
    Set<Member> mbrSet = new HashSet<>(getDataSet() != null ? getDataSet() :  channel.getDataSet(Member.class));

    // (1) Prepare the list of members to include
    if (Util.notEmpty(groupSet)) {
      // The search starts from getDataSet() when set, otherwise every Member of the channel. It is
      // copied into a new set so the narrowing below never alters the source. Recursive search
      // takes getMemberSet, otherwise only declared members.
      HashSet<Member> workingMbrSet = new HashSet<>();
      for(Group g : groupSet) {
        workingMbrSet.addAll(searchInSubGroup() ? g.getMemberSet() : g.getDeclaredMemberSet());
      }
      // A member in any one listed group is kept, not only members of all of them.
      mbrSet = Util.interSet(mbrSet, workingMbrSet); 
    }

    // (2) Prepare the list of members to reject
    if (Util.notEmpty(groupOffSet)) {
      HashSet<Member> workingMbrSet = new HashSet<>();
      for(Group g : groupOffSet) {
        workingMbrSet.addAll(searchInSubGroup() ? g.getMemberSet() : g.getDeclaredMemberSet());
      }
      // Exclusion runs after inclusion, so a member in both groupSet and groupOffSet is dropped.
      mbrSet = Util.subSet(mbrSet, workingMbrSet); 
    }

    // (3) Refine the workspace if required
    if (getRefinedWorkspace() != null) {
      mbrSet = Util.interSet(mbrSet, getRefinedWorkspace().getMemberSet());
    }

    // Second step is to apply logical filters
    List<DataSelector> slct = new ArrayList<>();

    // (1) TextSelector if refine is not empty
    if (Util.notEmpty(text)) {
      slct.add(new Member.TextSelector(text));
    }

    // (2) Member is Administrator
    if (isAdminFilterEnabled()) {
      // admin=true keeps only administrators; admin=false keeps only non-administrators.
      Member.AdministratorSelector administratorSelector = new Member.AdministratorSelector();
      // Return false even when the member is Admin, so it will be excluded.
      slct.add(getAdmin() ? administratorSelector : new ReverseDataSelector(administratorSelector));
    }

    // (3) Member is Workers
    if (isWorkerFilterEnabled()) {
      Member.WorkerSelector workerSelector = new Member.WorkerSelector();
      // Return false even when the member is Worker, so it will be excluded.
      slct.add(getWorker() ? workerSelector : new ReverseDataSelector(workerSelector));
    }

    // (4) UserScope
    if(-1 != getUsage()){
      // A usage of -1 means no usage filter.
      slct.add(new Member.UsageSelector(getUsage()));
    }
    
    // (5) Member state selector: enabled or disabled
    if (getEnabled() != null) {
      // A null value keeps both enabled and disabled members.
      slct.add(getEnabled().booleanValue() ? new Member.EnabledSelector() : new Member.DisabledSelector());
    }

    // (6) Member type selector (with external authentication
    if (getExternalAuth() != null) {
      // Unboxing is safe here since null was checked above.
      if (getExternalAuth()){
        slct.add(new Member.ExternalAuthenticationSelector());
      } else {
        // Select all kind of member (authenticated, contact user...)
        slct.add(new Member.AllAuthenticationSelector());
      }
    }

    // (7) Member type selector including guest - confidential information
    if (isGuestFilterAvailable() && getGuest() != null) {
      // Guests are filtered only when the filter is available and a value was given; otherwise
      // guests pass through unfiltered.
      slct.add(getGuest().booleanValue() ? new Member.GuestSelector() : new ReverseDataSelector(new Member.GuestSelector()));
    }

    
    // Keep only readable members when member read rights are enabled
    if (RightPolicyManager.getInstance().isMemberReadRightEnabled()) {
      // Applies on top of the request criteria, for the logged member. When no selector was added,
      // the select below gets null and only sorts.
      slct.add(Data.getReadAuthorizedSelector(getLoggedMember()));
    }
    
    // (8) Final step build the final data set based on the and selector
    mbrSet = JcmsUtil.select(mbrSet, slct.size() == 0 ? null : new AndDataSelector(slct.toArray(new DataSelector[slct.size()])), comparator);
    
    // Filter member query handler
    mbrSet = MemberQueryPolicyManager.getInstance().filterResultSet(this, mbrSet, new HashMap<>());

    return mbrSet;
    /* @formatter:on */
  }

  //----------------------------------------------------------
  // GETTER | ISER | SETTER
  //----------------------------------------------------------

  /**
   * Setter method for 'admin'
   * @param admin The admin to set.
   */
  public void setAdmin(boolean admin) {
    this.admin = admin;
    // Setting a value always enables the filter, even when the value is false.
    setAdminFilterEnabled(true);
  }

  /**
   * Getter method for 'admin'
   * @return Returns the admin.
   */
  public boolean getAdmin() {
    return admin;
  }

  /**
   * Setter method for 'adminFilterEnabled'
   * @param adminFilterEnabled The adminFilterEnabled to set.
   */
  public void setAdminFilterEnabled(boolean adminFilterEnabled) {
    this.adminFilterEnabled = adminFilterEnabled;
    // Any call, even with false, clears isMissingCriteria.
    isMissingCriteria = false;
  }

  /**
   * Getter method for 'adminFilterEnabled'
   * @return Returns the adminFilterEnabled.
   */
  public boolean isAdminFilterEnabled() {
    return adminFilterEnabled;
  }

  /**
   * Setter method for 'worker'
   * @param worker The worker to set.
   */
  public void setWorker(boolean worker) {
    this.worker = worker;
    setWorkerFilterEnabled(true);
  }

  /**
   * Getter method for 'worker'
   * @return Returns the worker.
   */
  public boolean getWorker() {
    return worker;
  }

  /**
   * Setter method for 'workerFilterEnabled'
   * @param workerFilterEnabled The workerFilterEnabled to set.
   */
  public void setWorkerFilterEnabled(boolean workerFilterEnabled) {
    this.workerFilterEnabled = workerFilterEnabled;
    isMissingCriteria = false;
  }

  /**
   * Getter method for 'workerFilterEnabled'
   * @return Returns the workerFilterEnabled.
   */
  public boolean isWorkerFilterEnabled() {
    return workerFilterEnabled;
  }
}
