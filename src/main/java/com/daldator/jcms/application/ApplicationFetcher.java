/*
 * Builds the list of applications shown to a member from shortcut publications, installed
 * applications or department shortcut ids, chosen by the configured mode and ordered by the
 * configured sort mode. Callers set member, mode, sort mode, text and category ids through the
 * chaining setters, then call getApplications; a missing member yields an empty list. The ordering
 * is fixed by the TreeSet comparator picked before any element is added. The text and category
 * filters only reach the shortcut query used in ALL mode.
 */
package com.daldator.jcms.application;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.PagerParams;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.application.json.Application;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.util.ReverseComparator;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Utility class for fetching applications, either in
 * <ul>
 * <li>All existing (ALL)</li>
 * <li>Member Department (MY_DEPARTMENT)</li>
 * <li>Member Installed (INSTALLED)</li>
 * <li>Non-installed suggestions from member department (SUGGESTIONS)</li>
 * </ul>
 */
public class ApplicationFetcher {

  /**
   * Channel property capping how many suggestions are returned; read with a default of 4.
   */
  private static final String SUGGESTIONS_MAX_COUNT_PROP            = "appstore.suggestions.max-count";
  /**
   * Channel property holding the install count a department application must exceed to be
   * suggested; read with a default of 3.
   */
  private static final String SUGGESTIONS_MINIMUM_INSTALL_COUNT_PROP = "appstore.suggestions.minimum-install-count";

  /**
   * Publication type name passed to the query so that shortcuts are searched.
   */
  private static final String SHORTCUT_CLASS_NAME = "Shortcut";

  public static enum Mode {
    ALL, MY_DEPARTMENT, INSTALLED, SUGGESTIONS
  };
  
  public static enum SortMode {
    POPULARITY, TITLE, PDATE
  };
  
  /**
   * ALL mode and POPULARITY sorting apply when the caller does not set them.
   */
  protected Mode mode = Mode.ALL;
  protected SortMode sortMode = SortMode.POPULARITY;
  protected Member member;
  protected PagerParams pager = new PagerParams();
  protected String[] cids;
  protected String text;
  
  public Collection<Application> getApplications() {
    if(getMember() == null) {
      return Collections.emptyList();
    }
    
    ApplicationManager applicationManager = ApplicationManager.getInstance();

    // Sorting
    Comparator<Application> comparator;
    // POPULARITY wraps an install count comparator in ReverseComparator. In MY_DEPARTMENT mode the
    // count is taken within the member's organization group; otherwise the overall install count
    // is used.
    if(getSortMode() == SortMode.POPULARITY) {
      if(getMode() == Mode.MY_DEPARTMENT) {
        comparator = new ReverseComparator(new Application.InstallOrganizationGroupCountcomparator<>(getMember()));
      }
      else {
        comparator = new ReverseComparator(new Application.InstallCountcomparator<>());
      }
    }
    else if (getSortMode() == SortMode.PDATE) {
      // PDATE uses the date comparator unreversed, while TITLE falls to the else branch and gets a
      // reversed name comparator.
      comparator = new Application.PDateComparator<>();
    }
    else {
      comparator = new ReverseComparator(new Application.NameComparator<>());
    }
    // The set is sorted as elements are added, so the returned collection already iterates in the
    // chosen order.
    Set<Application> applicationSet = new TreeSet<>(comparator);

    

    // Only this mode runs the publication query, so only ALL honours text and cids.
    if (getMode() == Mode.ALL) {
      // Add all to application set
      Set<AbstractShortcut> shortcutSet = getShortcutSet(getMember());
      for (AbstractShortcut shortcut : shortcutSet) {
        applicationSet.add(new Application(shortcut.getId()));
      }
    }

    else if(getMode() == Mode.MY_DEPARTMENT) {
      // The first organization group of the member is taken as the department; a member with no
      // group leaves the set empty.
      Group department = Util.getFirst(getMember().getOrganizationGroupSet());
      if(department != null) {
        addMyDepartmentApplications(applicationSet, department);
      }
    }

    else if (getMode() == Mode.INSTALLED){
      applicationSet.addAll(applicationManager.getInstalledApplications(getMember()));
    }

    else if (getMode() == Mode.SUGGESTIONS) {
      // Suggestions are department applications whose group install count passes the threshold,
      // minus those the member already has installed.
      Group department = Util.getFirst(getMember().getOrganizationGroupSet());
      Set<Application> installedApplicationSet = new HashSet<>();
      installedApplicationSet.addAll(applicationManager.getInstalledApplications(getMember()));
      
      Set<Application> suggestions = new HashSet<>();
      addMyDepartmentApplications(suggestions, department);
      
      Channel channel = Channel.getChannel();
      int suggestionMinimumInstallCount = channel.getIntegerProperty(SUGGESTIONS_MINIMUM_INSTALL_COUNT_PROP, 3);
      // The comparison is strict: with the default of 3, an application installed 3 times in the
      // group is dropped and one installed 4 times is kept.
      suggestions = suggestions.stream()
           .filter(suggestion -> applicationManager.getInstallOrganizationGroupCount(suggestion, getMember()) > suggestionMinimumInstallCount)
           .collect(Collectors.toSet());
      // compute suggestion = applications part of the department members and not installed
      Collection<Application> subSet = Util.subSet(suggestions, installedApplicationSet);
      applicationSet.addAll(subSet);
      // keep only the top X (default = 4)
      int suggestionMaxCount = channel.getIntegerProperty(SUGGESTIONS_MAX_COUNT_PROP, 4);
      // Streaming the sorted set means limit keeps the first entries in comparator order; with the
      // default of 4 and 10 candidates, the top 4 remain. Collecting into a TreeSet with the same
      // comparator keeps that order.
      applicationSet = applicationSet.stream()
      .limit(suggestionMaxCount)
      .collect(Collectors.toCollection(() -> new TreeSet<>(comparator)));
    }
    
    return applicationSet;
  }

  /**
   * @param applicationSet set to add department application ids
   * @param department used to provide department application ids
   */
  private void addMyDepartmentApplications(Set<Application> applicationSet, Group department) {
    // Each department shortcut id becomes a new Application; an empty or missing id set adds
    // nothing.
    Set<String> shortcutIdList = ApplicationManager.getInstance().getDepartmentShortcutIds(department);
    if(Util.isEmpty(shortcutIdList)) {
      return;
    }
    shortcutIdList.stream().forEach(id -> applicationSet.add(new Application(id)));
  }

  private Set<AbstractShortcut> getShortcutSet(Member member) {
    if (member == null) {
      return Collections.emptySet();
    }
    // The query runs for the given member and is narrowed by the search text and category ids held
    // by this fetcher.
    QueryHandler qh = new QueryHandler();
    qh.setTypes(SHORTCUT_CLASS_NAME);
    qh.setTypesOff();
    qh.setLoggedMember(member);
    qh.setText(this.text);
    qh.setCids(getCids());
    
    QueryResultSet qrs = qh.getResultSet();
    // A TreeSet built without a comparator relies on the natural ordering of the shortcuts.
    SortedSet<AbstractShortcut> res = new TreeSet<>();
    for(Publication pub : qrs) {
      // The cast relies on the query returning only shortcut publications; any other type throws
      // ClassCastException.
      AbstractShortcut shortcut = (AbstractShortcut) pub;
      // Only shortcuts flagged for the tools page become applications.
      if(shortcut.getShowInToolsPage()) {
        res.add(shortcut);
      }
    }
    return res;
  }

  public Mode getMode() {
    return mode;
  }
  
  /**
   * @param mode mode used to fetch applications, default = {@code Mode.ALL}
   */
  public ApplicationFetcher mode(Mode mode) {
    // Each setter returns this so that calls can be chained before getApplications.
    this.mode = mode;
    return this;
  }

  public SortMode getSortMode() {
    return sortMode;
  }
  

  public ApplicationFetcher sortMode(SortMode sortMode) {
    this.sortMode = sortMode;
    return this;
  }

  public Member getMember() {
    return member;
  }
  
  /**
   * @param member member used to fetch applications, default = {@code null}
   */
  public ApplicationFetcher member(Member member) {
    this.member = member;
    return this;
  }
  
  public String[] getCids() {
    return cids;
  }
  
  /**
   * @param cids cids used to fetch applications related to those categories.
   */
  public ApplicationFetcher cids(String[] cids) {
    this.cids = cids;
    return this;
  }

  public String getText() {
    return text;
  }
  
  /**
   * @param text user input search string
   */
  public ApplicationFetcher text(String text) {
    this.text = text;
    return this;
  }
}
