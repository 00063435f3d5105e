/*
 * Configures a member-picking control whose data class is Member and whose chooser is named
 * "member". Groups and filters are stored as options, set through the fluent group and filter
 * methods or, for groups, read from a field entry in resolveOptions. getChooserOption later turns
 * those options into query-string parameters: one "gids" entry per group id, each filter's own
 * query fragment, and "enabled=true" unless an enabled-related filter or an "enabled" request
 * option is already present.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractDataSettings;
import com.daldator.jcms.taglib.settings.ControlUtils;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MemberSettings extends AbstractDataSettings<MemberSettings> {
  
  /*
   * Constant to identify options
   */
  public static final String GROUP  = "group";
  public static final String FILTER = "filter";
  
  /**
   * Member filter
   * Because there is some specific combination of values, we need an **ENUM**
   */
  public enum MemberFilter {
    /**
     * NO_DEFAULT_FILTER has no query fragment; its only effect is to count as a default filter, so
     * getChooserOption skips the implicit enabled=true.
     */
    NO_DEFAULT_FILTER("noDefaultFilter", null),
    ENABLED("enabled", "enabled=true"),
    DISABLED("disabled", "enabled=false"),
    ADMIN("admin", "admin=true"),
    WORKER("worker", "worker=true"),
    /**
     * JSTORE and DATABASE each set both storage flags at once, e.g. JSTORE yields
     * jstore=true&jcmsdb=false.
     */
    JSTORE("jstore", "jstore=true&jcmsdb=false"),
    DATABASE("database", "jcmsdb=true&jstore=false"),
    ACCOUNT("account", "usage=0"),
    CONTACT("contact", "usage=1");

    private String filterString;
    private String queryString;
    
    private MemberFilter(String filterString, String queryString) {
      this.filterString = filterString;
      this.queryString = queryString;
    }
    
    public String getFilterString() {
      return filterString;
    }
    
    public String getQueryString() {
      return queryString;
    }
    
    /**
     * Get filter from string
     * @param filterString
     * @return
     */
    public static MemberFilter getFilter(String filterString) {
      // Linear scan over all constants by filter string; an unknown or null string matches none
      // and yields null.
      for (MemberFilter filter : values()) {
        if(filter.getFilterString().equals(filterString)) {
          return filter;
        }
      }
      return null;
    }
  }

  @Override
  public ControlType getType() {
    return ControlType.MEMBER;
  }
  
  @Override
  protected MemberSettings getThis() {
    return this;
  }

  @Override
  public Class<? extends Data> getDataClass() {
    return Member.class;
  }

  @Override
  public void resolveOptions(TypeFieldEntry entry) {
    super.resolveOptions(entry);
    // Group ids from the field entry are stored only when non-empty, so an entry without groups
    // leaves any earlier group option untouched.
    if (Util.notEmpty(entry.getGids())) {        
      group(entry.getGids());
    }
  }
  
  @Override
  protected String getChooserName() {
    return "member";
  }

  @Override
  protected String getChooserOption(Map<String, String[]> options) {
    StringBuilder res = new StringBuilder(super.getChooserOption(options));   
    
    // Add Groups if any
    String[] gids = getOption(GROUP);
    if(gids != null) {
      // Each group id becomes its own gids parameter, so two groups give gids twice.
      for (String gid : gids) {
        ControlUtils.appendQueryStringParam(res, "gids", gid);
      }
    }
    
    // Add filter if any
    boolean hasDefaultFilter = false;
    MemberFilter[] filters = getOption(FILTER);
    if(filters != null) {
      for (MemberFilter filter : filters) {
        // Null entries come from filter(String...) calls with unknown names and are skipped here.
        if (filter == null) {
          continue;
        }
        ControlUtils.appendQueryStringParam(res, filter.getQueryString());
        // NO_DEFAULT_FILTER, ENABLED or DISABLED marks the enabled state as chosen; otherwise,
        // when the request options also lack an "enabled" key, enabled=true is appended after the
        // loop, e.g. filter(ADMIN) gives admin=true then enabled=true, while filter(DISABLED)
        // gives only enabled=false.
        if(isDefaultMemberFilter(filter)) {
          hasDefaultFilter = true;
        }
      }
    }
    
    // Enabled filter : member must be enabled by default
    if (!options.containsKey("enabled") && !hasDefaultFilter) {
      // Use Member Filter `enabled` as setting as default
      ControlUtils.appendQueryStringParam(res, MemberFilter.ENABLED.getQueryString());
    }
    
    return res.toString();
  }
  
  private boolean isDefaultMemberFilter(MemberFilter filter) {
    return filter.equals(MemberFilter.NO_DEFAULT_FILTER) 
        || filter.equals(MemberFilter.ENABLED)
        || filter.equals(MemberFilter.DISABLED);
  }
  
  public MemberSettings group(String[] gids) {
    addOption(GROUP, gids);
    return getThis();
  }
  
  public MemberSettings group(Group[] allowedRights) {
    return group(toStringArray(allowedRights));
  }
  
  public MemberSettings group(Collection<Group> allowedRights) {
    // A null or empty collection is passed on as a null array; otherwise it is converted and
    // handled like the Group array overload.
    return group(allowedRights != null && !allowedRights.isEmpty() ? allowedRights.toArray(new Group[0]) : null);
  }
  
  public MemberSettings group(Group allowedRight, Group... otherAllowedRights) {
    return group(toStringArray(allowedRight, otherAllowedRights));
  }
  
  public MemberSettings group(String allowedRight, String... otherAllowedRights) {
    return group(toStringArray(allowedRight, otherAllowedRights));
  }
  
  public MemberSettings filter(MemberFilter filter, MemberFilter... filters) {
    List<MemberFilter> list = new ArrayList<>();
    // The first filter is dropped when null, but the varargs entries are copied as they are, nulls
    // included.
    if(filter != null) {
      list.add(filter);
    }
    if(filters != null) {
      for(MemberFilter f : filters) {
        list.add(f);
      }
    }
    addOption(FILTER, list.toArray(new MemberFilter[0]));
    return getThis();
  }
  
  public MemberSettings filter(String filterString, String... filterStrings) {
    MemberFilter[] otherFilters = null;
    if(filterStrings != null) {
      List<MemberFilter> list = new ArrayList<>();
      for(String s : filterStrings) {
        // Unknown names map to null and stay in the array, where getChooserOption later skips
        // them.
        list.add(MemberFilter.getFilter(s));
      }
      otherFilters = list.toArray(new MemberFilter[0]);
    }
    return filter(MemberFilter.getFilter(filterString), otherFilters);
  }

}
