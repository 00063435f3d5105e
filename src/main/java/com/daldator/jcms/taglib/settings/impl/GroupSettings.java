/*
 * Configures a group picker control: which groups to offer and which member filters apply. Group
 * ids are stored as a String array under GROUP whichever overload is used, and resolveOptions
 * fills them from the field entry's gids. getChooserOption starts from the parent's chooser
 * parameters and adds each stored id twice, as gid and as acgids. MemberFilter ties a short filter
 * name to its query fragment.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractDataSettings;
import com.daldator.jcms.taglib.settings.ControlUtils;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class GroupSettings extends AbstractDataSettings<GroupSettings> {
  
  public static final String GROUP       = "group";
  public static final String FILTER      = "filter";
  
  /**
   * Each constant pairs the name matched by getFilter with a query fragment; JSTORE and DATABASE
   * set jstore and jcmsdb to opposite values.
   */
  public static enum MemberFilter {
   ADMIN("admin", "admin=true"), 
   WORKER("worker", "worker=true"), 
   JSTORE("jstore", "jstore=true&jcmsdb=false"), 
   DATABASE("database", "jcmsdb=true&jstore=false"), 
   ACCOUNT("account", "usage=0"), 
   CONTACT("contact", "usage=1");
   
    private String filterString;
    private String queryString;
    
    MemberFilter(String filterString, String queryString) {
      this.filterString = filterString;
      this.queryString = queryString;
    }
    
    public String getFilterString() {
      return filterString;
    }
    
    public String getQueryString() {
      return queryString;
    }

    public static MemberFilter getFilter(String filterString) {
      for (MemberFilter f : MemberFilter.values()) {
        // Exact, case-sensitive match; a null or unknown name returns null.
        if (f.getFilterString().equals(filterString)) {
          return f;
        }
      }
      return null;
    }
    
  };
  
  @Override
  public ControlType getType() {
    return ControlType.GROUP;
  }
  
  @Override
  protected GroupSettings getThis() {
    return this;
  }

  @Override
  public Class<? extends Data> getDataClass() {
    return Group.class;
  }

  @Override
  public void resolveOptions(TypeFieldEntry fieldEntry) {
    super.resolveOptions(fieldEntry);
    
    String[] gids = fieldEntry.getGids();
    if (Util.notEmpty(gids)) {
      // A null first id with the gids as varargs selects the String overload, so the ids go
      // through toStringArray rather than the Group forms.
      group(null, gids);
    }
  }

  @Override
  protected String getChooserName() {
    return "group";
  }

  @Override
  protected String getChooserOption(Map<String,String[]> params) {
    // Parent parameters come first, then the group ids.
    StringBuilder opt = new StringBuilder(super.getChooserOption(params));
    
    String[] groupIds = (String[]) getOption(GROUP);
    if (groupIds != null) {
      // For ids {"g1","g2"} the appended order is gid g1, acgids g1, gid g2, acgids g2.
      for (String gid: groupIds) {
        ControlUtils.appendQueryStringParam(opt, "gid", gid);
        ControlUtils.appendQueryStringParam(opt, "acgids", gid);
      }
    }
    return opt.toString();
  }

  // ----------------------------------------------------------------
  // Setters
  // ----------------------------------------------------------------
  
  public GroupSettings group(String[] groupIds) {
    addOption(GROUP, groupIds);
    return getThis();
  }
  
  public GroupSettings group(Group[] groups) {
    return group(toStringArray(groups));
  }
  
  public GroupSettings group(Collection<Group> groups) {
    Group[] groupArr = null;
    // A null or empty collection passes a null array on.
    if (groups != null && !groups.isEmpty()) {
      groupArr = groups.toArray(new Group[0]);
    }
    return group(groupArr);
  }

  public GroupSettings group(Group group0, Group... groups) {
    return group(toStringArray(group0, groups));
  }
  
  public GroupSettings group(String id0, String... ids) {
    return group(toStringArray(id0, ids));
  }
  
  public GroupSettings filter(MemberFilter filter0, MemberFilter... filters) {
    List<MemberFilter> filterArr = new ArrayList<>();
    // A null first filter is skipped; a null varargs array adds nothing.
    if (filter0 != null) {
      filterArr.add(filter0);
    }
    if (filters != null) {
      for (MemberFilter filter : filters) {
        filterArr.add(filter);
      }
    }
    
    addOption(FILTER, filterArr.toArray(new MemberFilter[0]));
    
    return getThis();
  }
  
  public GroupSettings filter(String filter, String... filters) {
    MemberFilter[] filterArr = null;
    if (filters != null) {
      List<MemberFilter> tmp = new ArrayList<>();
      for (String val : filters) {
        // A name that getFilter does not know becomes a null entry here.
        tmp.add(MemberFilter.getFilter(val));
      }
      filterArr = tmp.toArray(new MemberFilter[0]);
    }
    
    return filter(MemberFilter.getFilter(filter), filterArr);
  }
  
}
