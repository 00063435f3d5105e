/*
 * Carries the parameters of one statistics run: the analysis period, the analyzed date, one
 * workspace or a set of workspaces, an identifier string, and flags for scheduled and global runs.
 * It is a mutable holder, and its setters store the given references as they are. The copy
 * constructor builds new Date objects, a new Workspace through its copy constructor, and a new
 * HashSet over the same workspace elements. isCompatible decides whether two contexts can be
 * merged by comparing their fields.
 */
package com.daldator.jcms.analytics;

import com.daldator.jcms.workspace.Workspace;

import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class StatisticContext {

  private Date startDate = null;
  private Date endDate = null;
  private Date analyzedDate = null;
  private Workspace analyzedWorkspace = null;
  /**
   * Null unless a caller sets it, so readers must handle null; isCompatible compares it through
   * Set.equals.
   */
  private Set<Workspace> allAnalyzedWorkspaceSet = null;
  private String urid = null;
  private boolean scheduled = false;
  private boolean globalAnalyze = false;
  
  public StatisticContext() {
  }
  

  /**
   * Copies each Date so that changing a date in the copy leaves the source untouched, and null
   * fields stay null. The workspace set becomes a new HashSet, but its Workspace elements are the
   * same objects as in the source, so changes to those elements are shared.
   */
  public StatisticContext(StatisticContext other) {
    this.startDate            = other.startDate == null            ? null : new Date(other.startDate.getTime());
    this.endDate              = other.endDate == null              ? null : new Date(other.endDate.getTime());
    this.analyzedDate         = other.analyzedDate == null        ? null : new Date(other.analyzedDate.getTime());
    this.analyzedWorkspace    = other.analyzedWorkspace == null    ? null : new Workspace(other.analyzedWorkspace);
    this.urid                 = other.urid;
    this.scheduled            = other.scheduled;
    this.allAnalyzedWorkspaceSet= other.allAnalyzedWorkspaceSet == null    ? null : new HashSet<>(other.allAnalyzedWorkspaceSet);
    this.globalAnalyze        = other.globalAnalyze;
  }


  public Date getStartDate() {
    return startDate;
  }


  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }


  public Date getEndDate() {
    return endDate;
  }


  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }


  public Workspace getAnalyzedWorkspace() {
    return analyzedWorkspace;
  }


  public void setAnalyzedWorkspace(Workspace analyzedWorkspace) {
    this.analyzedWorkspace = analyzedWorkspace;
  }


  public String getUrid() {
    return urid;
  }


  public void setUrid(String urid) {
    this.urid = urid;
  }


  public boolean isScheduled() {
    return scheduled;
  }


  public void setScheduled(boolean scheduled) {
    this.scheduled = scheduled;
  }


  public Set<Workspace> getAllAnalyzedWorkspaceSet() {
    return allAnalyzedWorkspaceSet;
  }


  public void setAllAnalyzedWorkspaceSet(Set<Workspace> allWorkspaceSet) {
    this.allAnalyzedWorkspaceSet = allWorkspaceSet;
  }


  /**
   * @return true if analyze is global
   */
  public boolean isGlobalAnalyze() {
    return globalAnalyze;
  }


  public void setGlobalAnalyze(boolean globalAnalyze) {
    this.globalAnalyze = globalAnalyze;
  }


  public Date getAnalyzedDate() {
    return analyzedDate;
  }


  public void setAnalyzedDate(Date analyzedDate) {
    this.analyzedDate = analyzedDate;
  }

  @Override
  public String toString() {
    return "StatisticContext ["
        + "startDate=" + startDate + ", endDate=" + endDate + ", analyzedDate=" + analyzedDate + ", analyzedWorkspace="
        + analyzedWorkspace + ", allAnalyzedWorkspaceSet=" + allAnalyzedWorkspaceSet + ", globalAnalyze=" + globalAnalyze 
        + ", urid=" + urid + ", scheduled="
        + scheduled + "]";
  }
  
  /**
   * @param context
   * @return true if other context can be merged with the current one. 
   */
  public boolean isCompatible(StatisticContext context) {
    // Compares both flags and, through equals, the workspace, the workspace set, the start and end
    // dates and urid. analyzedDate is not compared, so two contexts that differ only in it are
    // compatible. Two contexts with all these fields null and equal flags are also compatible.
    if(this == context) {
      return true;
    } else if(context == null) {
      return false;
    } else {
      return this.globalAnalyze == context.globalAnalyze &&
             this.scheduled == context.scheduled &&
             Objects.equals(this.analyzedWorkspace, context.analyzedWorkspace) && 
             Objects.equals(this.allAnalyzedWorkspaceSet, context.allAnalyzedWorkspaceSet) &&
             Objects.equals(this.endDate, context.endDate) &&
             Objects.equals(this.startDate, context.startDate) &&
             Objects.equals(this.urid, context.urid)
             ;
             
    }
  }

}
