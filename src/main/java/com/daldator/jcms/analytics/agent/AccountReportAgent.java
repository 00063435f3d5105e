/*
 * Counts member accounts, contacts, disabled members and members of a guest group for the
 * analytics reports. doProcess is called once per event and turns member create, update and delete
 * events into create, update and delete counters for each category, by comparing the member's
 * current flags with its previous flags taken from the event context. For a scheduled run,
 * endAnalyze then adds totals from the channel's members and from database member counts, and
 * copies every counter into the AccountReportMetric. The counters are instance fields that only
 * grow, and startAnalyze does not reset them.
 */
package com.daldator.jcms.analytics.agent;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.analytics.AbstractStatisticAgent;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.analytics.StatisticContext;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.analytics.metric.AccountReportMetric;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;

public class AccountReportAgent extends AbstractStatisticAgent {

  private static Logger logger = Logger.getLogger(AccountReportAgent.class);

  /** Id of group datas corresponding to id of property:$id.jcmsplugin.collaborativespace.guestaccounts.group */
	public static final String GUEST_ACCOUNTS_GROUP_ID_PROP = "$id.jcmsplugin.collaborativespace.guestaccounts.group";

  /** Key for boolean data-context if member is an account */
  public final static String IS_ACCOUNT_KEY     = "jcms.mbr.is-account";
  /** Key for boolean data-context if member is a contact */
  public final static String IS_CONTACT_KEY     = "jcms.mbr.is-contact";
  /** Key for boolean data-context if member is disabled */
  public final static String IS_DISABLED_KEY    = "jcms.mbr.is-disabled";
  /** Key for boolean data-context if member is in Guest Account Group */
  public final static String IS_GUEST_KEY       = "jcms.mbr.is-guest";  
  
  /**
   * Context keys that carry the member's previous flags as strings. They are parsed only when the
   * old account value is non-empty, so a create, or any event without previous state, counts no
   * deletions.
   */
  public final static String IS_OLD_ACCOUNT_KEY = "jcms.mbr.old.is-account";
  public final static String IS_OLD_CONTACT_KEY = "jcms.mbr.old.is-contact";
  public final static String IS_OLD_DISABLED_KEY= "jcms.mbr.old.is-disabled";
  public final static String IS_OLD_GUEST_KEY   = "jcms.mbr.old.is-guest";  

	/**
	 * The long totals are filled only by endAnalyze in a scheduled run, and the int create, update
	 * and delete counters only by doProcess.
	 */
	long accountCount = 0L;
	int accountCreateCount = 0;
	int accountUpdateCount = 0;
	int accountDeleteCount = 0;	

	long contactCount = 0L;
	int contactCreateCount = 0;
	int contactUpdateCount = 0;
	int contactDeleteCount = 0;	

	long disabledAccountCount = 0L;
	int disabledAccountCreateCount = 0;
	int disabledAccountUpdateCount = 0;
	int disabledAccountDeleteCount = 0;	

	long guestCount = 0L;
	int guestCreateCount = 0;
	int guestUpdateCount = 0;
	int guestDeleteCount = 0;	

	
	public AccountReportAgent() {
	  super();
	  setPluginAgent(false);
	}
	
	/**
	 * Field initializers run in this constructor too, so the copy starts with every counter at
	 * zero and takes only what the superclass constructor copies from the source agent.
	 */
	public AccountReportAgent(AbstractStatisticAgent a) {
    super(a);
  }
	
	public AbstractStatisticAgent clone() {
	  return new AccountReportAgent(this);
	}
	
	@Override
	public void startAnalyze(StatisticContext context) {
	}
	
	@Override
	public void doProcess(EventData ed, StatisticContext ctx) {
	  
	  // Only the agent without a workspace keeps event counters; a workspace agent still gets its
	  // totals from endAnalyze.
	  if(Util.notEmpty(getWorkspace())) {
      // Do not process event if workspace sub-bucket
      return;
    } 
	  
    if (!ed.isCore()) {
      if (logger.isTraceEnabled()) {
        logger.trace("data is ignored because type '" + ed.getType() + "' is not a compatible type.");
      }
      return;
    }
    
    // Skips events whose context marks them with isBot; a missing value reads as false.
    if(Util.toBoolean(ed.getContext().get("isBot"), false)) {
      if (logger.isTraceEnabled()) {
        logger.trace("data is ignored because type '" + ed.getType() + "' is not a compatible type.");
      }
      return;
    }

		if(ed.isInstanceOf(Member.class)) {
		  // Retrieve new attributes of member
		  boolean isAccount = Util.toBoolean(ed.getContext().get(IS_ACCOUNT_KEY), false);
      boolean isDisabled = Util.toBoolean(ed.getContext().get(IS_DISABLED_KEY), false);
      boolean isGuest = Util.toBoolean(ed.getContext().get(IS_GUEST_KEY), false);
      boolean isContact = Util.toBoolean(ed.getContext().get(IS_CONTACT_KEY), false);
      
      // Retrieve old attributes of member
		  String oldAccount = ed.getContext().get(IS_OLD_ACCOUNT_KEY);
      String oldContact = ed.getContext().get(IS_OLD_CONTACT_KEY);
      String oldDisabled = ed.getContext().get(IS_OLD_DISABLED_KEY);
      String oldGuest = ed.getContext().get(IS_OLD_GUEST_KEY);
      
      // Temp value of booleans for update/delete op in order to convert them. 
		  boolean isWasAccount=false;
		  boolean isWasDisabled=false;
		  boolean isWasGuest=false;
		  boolean isWasContact=false;
		  
		  // oldAccount is null when member is newly creates, in that case, no old member behaviour exists.
		  boolean behaviourOk = Util.notEmpty(oldAccount);
		  if(behaviourOk) {
		    isWasAccount = Util.toBoolean(oldAccount, false);
		    isWasDisabled = Util.toBoolean(oldDisabled, false);
		    isWasGuest = Util.toBoolean(oldGuest, false);
		    isWasContact = Util.toBoolean(oldContact, false);
		  }
		  
		  // On create only the new flags matter. For example, a member created as both account and
		  // disabled raises accountCreateCount and disabledAccountCreateCount by one each.
		  if(ed.isCreate()) {
				if(isAccount) {
					accountCreateCount++;
				}
				if(isDisabled) {
					disabledAccountCreateCount++;
				}
				if(isGuest) {
					guestCreateCount++;
				}
        if(isContact) {
          contactCreateCount++;
        }
			} else if(ed.isUpdate()) {
			  // A flag that was true and is now false counts as a delete for that category. A flag
			  // that is true now counts as an update, even if it was false before, so becoming an
			  // account is an update, not a create. Example: old account true and new false gives
			  // accountDeleteCount + 1; old false and new true gives accountUpdateCount + 1; false
			  // both times changes nothing.
			  if(!isAccount && isWasAccount) {
        	accountDeleteCount++;
        } else if(isAccount) {
        	accountUpdateCount++;
        }
        if(!isDisabled && isWasDisabled) {
        	disabledAccountDeleteCount++;
        } else if(isDisabled) {
          disabledAccountUpdateCount++;
        }
        if(!isGuest && isWasGuest) {
        	guestDeleteCount++;
        } else if(isGuest) {
        	guestUpdateCount++;
        }
        if(!isContact && isWasContact) {
          contactDeleteCount++;
        } else if(isContact) {
          contactUpdateCount++;
        }
			} else if(ed.isDelete()) {
				// On delete only the previous flags matter. If the event has no old account value,
				// every previous flag stays false and nothing is counted.
				if(isWasAccount) {
					accountDeleteCount++;
				}
				if(isWasDisabled) {
					disabledAccountDeleteCount++;
				}
				if(isWasContact) {
          contactDeleteCount++;
        }
        if(isWasGuest) {
					guestDeleteCount++;
				}
			}
    	
		} else {
		  
		  // Events that are not about members change no counter; their class is only logged at
		  // debug level.
		  String objectClass = ed.getObjectClass();
      if(Util.notEmpty(objectClass)) {
        
        logger.debug(objectClass + " is not a valid class, it will be count ignored.");
      }

		}  	
	}

	@Override
	public boolean endAnalyze(AbstractReportMetric metric, StatisticContext ctx) {
		
	  Workspace wks = getWorkspace();
	  // Totals are computed only for scheduled runs; otherwise they keep their current values.
	  if (ctx.isScheduled()) {
	    Channel channel = Channel.getChannel();
      String guestGroupId = channel.getProperty(GUEST_ACCOUNTS_GROUP_ID_PROP);
      // Without the guest group property g stays null, and guest counting is skipped both in
      // memory and in the database queries.
      Group g = Util.isEmpty(guestGroupId) ? null : channel.getGroup(guestGroupId);
      Set<Member> memberSet = (Set<Member>) channel.getDataSet(Member.class);
      if(wks != null) {
        memberSet = JcmsUtil.select(memberSet, Member.getBelongsToWorkspaceSelector(wks), null);
      }
      for(Member mbr: memberSet) {
        // In this count account and contact are exclusive, with account taking precedence.
        // Contacts are counted only when there is no workspace, while the disabled and guest
        // counts do not depend on either flag.
        if(mbr.isAccount()) {
          accountCount++;
        } else if(mbr.isContact() && getWorkspace() == null) {
          // When workspace, no contact behaviour count is done
          contactCount++;
        }
        if(mbr.isDisabled()) {
        disabledAccountCount++;
        }
        if(g != null && mbr.belongsToGroup(g)) {
          guestCount++;
        }
      }
      // The database counts run only when at least one DBMember row exists, and their results are
      // added to the in-memory totals.
      if(HibernateUtil.queryCount(DBMember.class)>0) {
        if(wks == null) {
          try {
            // Rows with usage 0 count as accounts, usage 1 as contacts, and password "x" as
            // disabled. Guests are rows whose comma-delimited gids contain ",<group id>,". An
            // exception stops the remaining queries, but the counts already added are kept.
            accountCount += HibernateUtil.queryCount(DBMember.class,"usage",0);
            contactCount += HibernateUtil.queryCount(DBMember.class,"usage",1);
            disabledAccountCount += HibernateUtil.queryCount(DBMember.class,"password","x");
            if(g != null) {
              SimpleExpression SE = Restrictions.like("gids", ","+g.getId()+",", MatchMode.ANYWHERE);
              guestCount += HibernateUtil.queryCount(DBMember.class,SE);
            }
          } catch (Exception e) {
            logger.warn("An exception occured while counting DBmember");
          }
        } else {
          try {
            Criterion crita = null;
            // Builds an OR of one gids match per workspace group and ANDs it with each condition,
            // so only DB members of a workspace group are counted. A workspace with no groups adds
            // nothing.
            Set<Group> wksGroups = wks.getGroupSet();
            if(Util.notEmpty(wksGroups)) {
              for(Group wksGroup: wksGroups) {
                crita = HibernateUtil.buildOrCriterion(crita, Restrictions.like("gids", ","+wksGroup.getId()+",", MatchMode.ANYWHERE));
              }
              SimpleExpression seAccount = Restrictions.eq("usage", 0);
              accountCount += HibernateUtil.queryCount(DBMember.class,Restrictions.and(crita, seAccount));
              
              SimpleExpression seContact = Restrictions.eq("usage", 1);
              contactCount += HibernateUtil.queryCount(DBMember.class,Restrictions.and(crita, seContact));
              
              SimpleExpression se1 = Restrictions.eq("password", "x");
              disabledAccountCount += HibernateUtil.queryCount(DBMember.class,Restrictions.and(crita, se1));
              if(g != null) {
                SimpleExpression se2 = Restrictions.like("gids", ","+g.getId()+",", MatchMode.ANYWHERE);
                guestCount += HibernateUtil.queryCount(DBMember.class,Restrictions.and(crita, se2));
              }
            }
          } catch (Exception e) {
            logger.warn("An exception occured while counting DBmember");
          }
        }
      }
	  }
	  
	  // The metric must be an AccountReportMetric, the class returned by getReportMetricClass, or
	  // this cast throws ClassCastException.
	  AccountReportMetric adm = (AccountReportMetric) metric;
		adm.setAccountCount(accountCount);
		adm.setAccountCreateCount(accountCreateCount);
		adm.setAccountUpdateCount(accountUpdateCount);
		adm.setAccountDeleteCount(accountDeleteCount);
		
		adm.setContactCount(contactCount);
		adm.setContactCreateCount(contactCreateCount);
		adm.setContactUpdateCount(contactUpdateCount);
		adm.setContactDeleteCount(contactDeleteCount);
		
		adm.setDisabledCount(disabledAccountCount);
		adm.setDisabledCreateCount(disabledAccountCreateCount);
		adm.setDisabledUpdateCount(disabledAccountUpdateCount);
		adm.setDisabledDeleteCount(disabledAccountDeleteCount);
		
		adm.setGuestCount(guestCount);
		adm.setGuestCreateCount(guestCreateCount);
		adm.setGuestUpdateCount(guestUpdateCount);
		adm.setGuestDeleteCount(guestDeleteCount);
		
		if(logger.isTraceEnabled()) {
			logger.trace(adm.toString());
		}
		
		return true;
	}
	
  @Override
  public Class<? extends AbstractReportMetric> getReportMetricClass() {
    return AccountReportMetric.class;
  }
  
  @Override
  public boolean isReportDisplayed(Workspace analyzedWorkspace, Date start, Date end) {
    // Displayed only when no workspace is specified
    return Util.isEmpty(analyzedWorkspace);
  }

}
