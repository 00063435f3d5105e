package com.daldator.jcms.analytics.agent;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.analytics.AbstractStatisticAgent;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.analytics.StatisticContext;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.analytics.metric.AdminReportMetric;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.quota.QuotaElement;
import com.daldator.jcms.quota.QuotaManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.workspace.WorkspaceManager;
import com.daldator.util.Util;

import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

/**
 * Agent used to extract business analysis from core Daldator data.
 */
public class AdminReportAgent extends AbstractStatisticAgent {

  private static Logger logger = Logger.getLogger(AdminReportAgent.class);

	long mbrCount = 0L;
	int mbrCreateCount = 0;
	int mbrUpdateCount = 0;
	int mbrDeleteCount = 0;
	
	long DBMbrCount = 0L;
	int DBMbrCreateCount = 0;
	int DBMbrUpdateCount = 0;
	int DBMbrDeleteCount = 0;

	long wsCount = 0L;
	int wsCreateCount = 0;
	int wsUpdateCount = 0;
	int wsDeleteCount = 0;
	
	long csCount = 0L;
	int csCreateCount = 0;
	int csUpdateCount = 0;
	int csDeleteCount = 0;
	
	long quotaValue = 0;
  long quotaMax = 0;

	public AdminReportAgent() {
	  super();
	  setPluginAgent(false);
  }
	
	public AdminReportAgent(AbstractStatisticAgent a) {
    super(a);
  }
	
	public AbstractStatisticAgent clone() {
	  return new AdminReportAgent(this);
	}
	
	@Override
  public Class<? extends AbstractReportMetric> getReportMetricClass() {
    return AdminReportMetric.class;
  }
	
	@Override
	public void startAnalyze(StatisticContext context) {

	}
	
	/**
	 * Do nothing if data : 
	 * -	Is not the same workspace
	 * -	Is an object unknown by agent  
	 * Otherwise, increment number of counts 
	 */
	@Override
	public void doProcess(EventData ed, StatisticContext ctx) {
	  if (!ed.isCore()) {
      if (logger.isTraceEnabled()) {
        logger.trace("data is ignored because type '" + ed.getType() + "' is not a compatible type.");
      }
	    return;
	  }
	  
	  if(Util.toBoolean(ed.getContext().get("isBot"), false)) {
      if (logger.isTraceEnabled()) {
        logger.trace("data is ignored because type '" + ed.getType() + "' is not a compatible type.");
      }
      return;
    }
    
		if(ed.isInstanceOf(Member.class)) {
		  // With no workspace both flags stay true, so every member event counts as-is. With a
		  // workspace they come from the data-ws and old-data-ws lists. E.g. old "w1,w2", new
		  // "w2", agent for w1: the update counts as a delete.
		  boolean wasInWorkspace = true;
		  boolean isInWorkspace = true;
		  // If an admin update workspace of user (add user to a new workspace) it's a workspace delete (from the old workspace point of view)
	  	// and a create (from the new workspace point of view). Both should be recorded.
	  	// Note that if the same old and new data-ws are stored before and after the update, an update will be recorded.
	  	// Important: The code is definitively a bit tricky... 
			if(getWorkspace() != null) {
				String[] newDataWS = Util.split(ed.getContext().get("data-ws"), ",");
        String[] oldDataWS = Util.split(ed.getContext().get("old-data-ws"), ",");
        isInWorkspace = Util.arrayContains(newDataWS, getWorkspace().getId());
        wasInWorkspace = Util.arrayContains(oldDataWS, getWorkspace().getId());
			}
			if(ed.isCreate()) {
				if(isInWorkspace) {
					// We need to make difference between DBMember and 'basic' member.
				  if(ed.isInstanceOf(DBMember.class)) {
			      DBMbrCreateCount++;
			    } else {
            mbrCreateCount++;
			    }
				}
			} else if(ed.isUpdate()) {
				// A member that is in the workspace neither before nor after the update counts
				// nothing.
				if(wasInWorkspace && isInWorkspace) {
					if(ed.isInstanceOf(DBMember.class)) {
				    DBMbrUpdateCount++;
				  } else {
				    mbrUpdateCount++;
				  }
				} else if(isInWorkspace) {
					// Consider a create if is in workspace while was not (is create for this workspace)
				  if(ed.isInstanceOf(DBMember.class)) {
            DBMbrCreateCount++;
          } else {
            mbrCreateCount++;
          }
				} else if(wasInWorkspace) {
					// Same for the delete if the event does not concern the current workspace bucket
				  if(ed.isInstanceOf(DBMember.class)) {
            DBMbrDeleteCount++;
          } else {
            mbrDeleteCount++;
          }
				}
			} else if(ed.isDelete()) {
				if(wasInWorkspace) {
					if(ed.isInstanceOf(DBMember.class)) {
            DBMbrDeleteCount++;
          } else {
            mbrDeleteCount++;
          }
				}
			}

		} else if(ed.isInstanceOf(Workspace.class) && getWorkspace() == null) {
		  String objectId = ed.getObjectId();
		  
		  Workspace ws = Channel.getChannel().getWorkspace(objectId);
		  // When the lookup finds nothing, the event counts as a plain workspace, never as a
		  // collaborative space.
		  if(ws == null) {
		    logger.debug("Cannot retrieve workspace in existing workspace with id "+objectId+". it will be count as normal workspace.");
		  }
		  
			if(ed.isCreate()) {
			  if(ws != null && ws.isCollaborativeSpace()) {
			    csCreateCount++;
			  } else {
			    wsCreateCount++;
			  }
			} else if(ed.isUpdate()) {
			  if(ws != null && ws.isCollaborativeSpace()) {
          csUpdateCount++;
        } else {
          wsUpdateCount++;
        }
			  
			} else if(ed.isDelete()) {
        if(ws != null && ws.isCollaborativeSpace()) {
          csDeleteCount++;
        } else {
          wsDeleteCount++;
        }
		  }
			
		} else {
		  
		  logger.debug(ed.getObjectClass() + " is not a valid class, it will be count ignored.");
		}  	
	}

	@Override
	public boolean endAnalyze(AbstractReportMetric metric, StatisticContext ctx) {
	  
	  Workspace wks = getWorkspace();
	  
	  // Unlike AccountReportAgent, totals here are assigned, not added. In unscheduled runs they
	  // keep their current values.
	  if (ctx.isScheduled()) {
	    
	    // Set count of Member and DB Member
	    Channel channel = Channel.getChannel();
	    Set<Member> memberSet = (Set<Member>) channel.getDataSet(Member.class);
	    
	    if(wks != null) {
	      memberSet = JcmsUtil.select(memberSet, Member.getBelongsToWorkspaceSelector(wks), null);
	    }
	    
	    // An empty member set leaves mbrCount unchanged instead of setting it to 0.
	    if(Util.notEmpty(memberSet)) {
	      mbrCount = memberSet.size();
	    }
	    
	    // If no workspace is analyzed, compute the stats for the whole site
	    if(wks == null) {
	      try {
	        // On failure DBMbrCount keeps its previous value and only a warning is logged.
	        DBMbrCount = HibernateUtil.queryCount(DBMember.class);
	      } catch (Exception e) {
          logger.warn("An exception occured while counting DBmember");
        }
	      
	      wsCount = channel.getDataCount(Workspace.class);
	      csCount = WorkspaceManager.getCollaborativeSpaceCount();
	      
	      // Set quota
	      QuotaElement siteQuotaElmt = QuotaManager.getInstance().getSiteElement();
	      if(siteQuotaElmt == null) {
	        logger.info("Cannot log quota value, because there no available quota element.");
	      } else {
	        quotaValue = siteQuotaElmt.getQuota();
          quotaMax = siteQuotaElmt.getQuotaMaxValue();
	      }
	    } else {
	      // Otherwise, count the DbMembers in the workspace concerned.
	      try {
	        Criterion crita = null;
	        Set<Group> wksGroups = wks.getGroupSet();
	        // A workspace without groups leaves DBMbrCount unchanged. Otherwise DB members whose
	        // gids contain any of the workspace groups are counted.
	        if(Util.notEmpty(wksGroups)) {
            for(Group wksGroup: wksGroups) {
              crita = HibernateUtil.buildOrCriterion(crita, Restrictions.like("gids", ","+wksGroup.getId()+",", MatchMode.ANYWHERE));
            }
            DBMbrCount = HibernateUtil.queryCount(DBMember.class,crita);
	        }
        } catch (Exception e) {
	        logger.warn("An exception occured while counting DBmember", e);
	      }
	      // Set quota
	      QuotaElement workspaceQuotaElmt = QuotaManager.getInstance().getElement(wks);
	      if(workspaceQuotaElmt == null) {
          logger.info("Cannot log quota value, because there no available quota element for this workspace "+wks.getId()+" .");
        } else {
          quotaValue = workspaceQuotaElmt.getQuota();
          quotaMax = workspaceQuotaElmt.getQuotaMaxValue();
        }
	    }
	  }
	  
	  // metric must be an AdminReportMetric, the class returned by getReportMetricClass; any other
	  // type makes the cast throw.
	  AdminReportMetric adm = (AdminReportMetric) metric;
	  adm.setMbrCount(mbrCount);
	  adm.setMbrCreateCount(mbrCreateCount);
	  adm.setMbrUpdateCount(mbrUpdateCount);
	  adm.setMbrDeleteCount(mbrDeleteCount);

	  adm.setDBMbrCount(DBMbrCount);
	  adm.setDBMbrCreateCount(DBMbrCreateCount);
	  adm.setDBMbrUpdateCount(DBMbrUpdateCount);
	  adm.setDBMbrDeleteCount(DBMbrDeleteCount);

	  adm.setWsCount(wsCount);
	  adm.setWsCreateCount(wsCreateCount);
	  adm.setWsUpdateCount(wsUpdateCount);
	  adm.setWsDeleteCount(wsDeleteCount);
	  
	  adm.setCsCount(csCount);
	  adm.setCsCreateCount(csCreateCount);
	  adm.setCsUpdateCount(csUpdateCount);
	  adm.setCsDeleteCount(csDeleteCount);

	  adm.setQuotaMax(quotaMax);
	  adm.setQuotaValue(quotaValue);
	  
	  if(logger.isTraceEnabled()) {
		  logger.trace(adm.toString());
	  }
	  return true;
	}
}
