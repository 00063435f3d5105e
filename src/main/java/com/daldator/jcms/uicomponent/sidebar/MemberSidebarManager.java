package com.daldator.jcms.uicomponent.sidebar;

import com.daldator.jcms.Channel;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Component in charge of managing Member sidebar tabs
 *
 */
public class MemberSidebarManager implements JPropertiesListener {

  /**
   * Built at class load, and the constructor registers a listener and reads the tabs, so the
   * channel must be ready before this class is first used.
   */
  private static final MemberSidebarManager SINGLETON = new MemberSidebarManager();

  private static final Logger LOGGER = Logger.getLogger(MemberSidebarManager.class);

  public static final String TAB_PREFIX_PROP = "jcms.sidebar-tab.";

  /** Suffix used to reference tab's icon */
  public static final String ICON_PROP_SUFFIX = ".icon";
  /** Suffix used to reference tab's order */
  public static final String ORDER_PROP_SUFFIX = ".index";
  /** Suffix used to reference tab's tabular display property */
  public static final String TAB_URL_PROP_SUFFIX = ".tab";

  /**
   * Captured once when the singleton is created.
   */
  private final Channel channel = Channel.getChannel();

  private Set<MemberSidebarTab> tabSet;

  /**
   * Constructor. Use of singleton.
   */
  private MemberSidebarManager() {
    init();
  }

  /**
   * Accessor to singleton
   * @return
   */
  public static MemberSidebarManager getInstance() {
    return SINGLETON;
  }

  /**
   * Init method. Register where needed.
   */
  private void init() {
    // Registering first means later property changes rebuild the tabs through propertiesChange.
    channel.addPropertiesListener(this);
    initTabs();
  }

  @Override
  public void propertiesChange(JProperties properties) {
    // Any channel property change rebuilds the whole tab set from scratch.
    initTabs();
  }

  /**
   * Init sidebar tabs according to the channel properties starting with the tab prefix.
   */
  private void initTabs() {
    // Holds base keys such as "jcms.sidebar-tab.foo" together with attribute keys such as
    // "jcms.sidebar-tab.foo.icon" or "jcms.sidebar-tab.foo.index".
    LangProperties props = channel.getProperties(TAB_PREFIX_PROP);
    Set<MemberSidebarTab> tabs = new HashSet<>();
    for (Map.Entry<?, ?> entry : props.entrySet()) {
      String key = (String) entry.getKey();
      // Ignore properties that denotes one tab's attribute
      if (!key.endsWith(ICON_PROP_SUFFIX) && !key.endsWith(ORDER_PROP_SUFFIX) && !key.endsWith(TAB_URL_PROP_SUFFIX)) {
        // A base key whose value is empty produces no tab, so a tab can be switched off by
        // blanking its url.
        if (!Util.isEmpty(channel.getProperty((String) entry.getKey(), ""))) {
          // Only build non optional tab (i.e. non blank url)
          tabs.add(new MemberSidebarTab(key));
        }
      }
    }
    // The new set is built locally and then swapped in with one assignment, rather than refilling
    // the set already in use.
    this.tabSet = tabs;
  }

  /**
   * Get the registered sidebar tabs
   * @return the set of sidebar tabs (empty if none)
   */
  private Set<MemberSidebarTab> getTabSet() {
    return this.tabSet;
  }

  /**
   * Get the registered sidebar tabs sorted by order, then by label in the given language.
   * @param lang
   * @return
   */
  public Set<MemberSidebarTab> getSortedTabSet(String lang) {
    // A fresh set is built on every call, so callers can sort per language without sharing state.
    SortedSet<MemberSidebarTab> sortedSet = new TreeSet<>(
        new TabIndexComparator(lang));
    sortedSet.addAll(getTabSet());
    return sortedSet;
  }

  /**
   * Comparator used to sort Sidebar's tab according their labels
   */
  public class TabLabelComparator implements Comparator<MemberSidebarTab> {

    String lang;

    public TabLabelComparator(String lang) {
      this.lang = lang;
    }

    @Override
    public int compare(MemberSidebarTab tab1, MemberSidebarTab tab2) {
      String tab1Label = tab1.getLabel(lang);
      String tab2Label = tab2.getLabel(lang);
      if (tab1Label == null) {
        // A null label sorts first.
        return -1;
      } else if (tab2Label == null) {
        return 1;
      } else if (tab1Label.equals(tab2Label)) {
        // Equal labels return -1 rather than 0, so the TreeSet keeps both tabs instead of dropping
        // one as a duplicate.
        return -1;
      } else {
        return tab1Label.compareTo(tab2Label);
      }
    }
  }

  /**
   * Comparator used to sort Sidebar's tab according their order (fallback on label)
   */
  public class TabIndexComparator extends TabLabelComparator implements Comparator<MemberSidebarTab> {

    public TabIndexComparator(String lang) {
      super(lang);
    }

    @Override
    public int compare(MemberSidebarTab tab1, MemberSidebarTab tab2) {
      int tab1Order = tab1.getOrder();
      int tab2Order = tab2.getOrder();
      if (tab1Order == tab2Order) {
        return super.compare(tab1, tab2);
      } else {
        // A lower index comes first; the comparison avoids subtraction, so extreme indexes cannot
        // overflow.
        return tab1Order > tab2Order ? 1 : -1;
      }
    }
  }

}
