/*
 * Converts a Group to and from the flat map of string attributes that the store keeps in a log
 * entry. getAttributes encodes every field into the map, and setAttributes reads the same keys
 * back onto a Group. The two methods must use the same key for each field, so a field added to one
 * needs the same key in the other. Both methods cast the Storable to Group, so any other type
 * fails with a ClassCastException.
 */
package com.daldator.jcms;

import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.DecodeContext;
import com.daldator.jstore.Storable;
import com.daldator.jstore.StorableHandler;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.jstore.Store;
import com.daldator.jstore.StoreUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

public class Group_HANDLER implements StorableHandler {

  /**
   * Copies decoded values from the log entry onto the Group. Only keys present in the entry are
   * applied, so a partial entry updates just those fields and leaves the rest unchanged. Object
   * fields go through StoreUtil.decodeObject with the target class, and numbers and booleans are
   * parsed directly.
   */
  public void setAttributes(Storable s, StorableLogEntry e, Store store) {
    Group o = (Group) s;
    // Every value is expected to be a String, because each lookup is cast to String.
    Map attributes = e.getAttributes();
    DecodeContext dctx;
    String attr;
    attr = (String) attributes.get("name");
    if(attr != null) {
      // The DecodeContext ties the decoding of this attribute to its log entry and attribute name.
      // A fresh one is made for each attribute.
      dctx = new DecodeContext(e, "name");
      o.setName((String) StoreUtil.decodeObject(String.class, attr, store, dctx));
    }
    attr = (String) attributes.get("nameML");
    if(attr != null) {
      dctx = new DecodeContext(e, "nameML");
      o.setNameML((HashMap) StoreUtil.decodeObject(HashMap.class, attr, store, dctx));
    }
    attr = (String) attributes.get("description");
    if(attr != null) {
      dctx = new DecodeContext(e, "description");
      o.setDescription((String) StoreUtil.decodeObject(String.class, attr, store, dctx));
    }
    // A value that is not a valid integer, such as "abc" or " 5" with a leading space, throws
    // NumberFormatException. That exception is ignored, so the current order is kept. "12" sets
    // the order to 12.
    attr = (String) attributes.get("order");
    if(attr != null) {
      try {
        o.setOrder(Integer.valueOf(attr));
      }
      catch (NumberFormatException ignore) {
      }
    }
    attr = (String) attributes.get("rightFromClassMap");
    if(attr != null) {
      dctx = new DecodeContext(e, "rightFromClassMap");
      o.setRightFromClassMap((HashMap) StoreUtil.decodeObject(HashMap.class, attr, store, dctx));
    }
    // Parsed in the same way as order: a malformed value leaves the current cookie max age
    // untouched.
    attr = (String) attributes.get("cookieMaxAge");
    if(attr != null) {
      try {
        o.setCookieMaxAge(Integer.valueOf(attr));
      }
      catch (NumberFormatException ignore) {
      }
    }
    attr = (String) attributes.get("useCategorySet");
    if(attr != null) {
      dctx = new DecodeContext(e, "useCategorySet");
      o.setUseCategorySet((TreeSet) StoreUtil.decodeObject(TreeSet.class, attr, store, dctx));
    }
    attr = (String) attributes.get("workspace");
    if(attr != null) {
      dctx = new DecodeContext(e, "workspace");
      o.setWorkspace((Workspace) StoreUtil.decodeObject(Workspace.class, attr, store, dctx));
    }
    attr = (String) attributes.get("notification");
    if(attr != null) {
      dctx = new DecodeContext(e, "notification");
      o.setNotification((Notification) StoreUtil.decodeObject(Notification.class, attr, store, dctx));
    }
    // Boolean.valueOf never fails. "true" in any case gives true, and any other string, such as
    // "yes", gives false.
    attr = (String) attributes.get("webdavAccess");
    if(attr != null) {
      o.setWebdavAccess(Boolean.valueOf(attr));
    }
    attr = (String) attributes.get("parentSet");
    if(attr != null) {
      dctx = new DecodeContext(e, "parentSet");
      o.setParentSet((HashSet) StoreUtil.decodeObject(HashSet.class, attr, store, dctx));
    }
    attr = (String) attributes.get("accessControlList");
    if(attr != null) {
      dctx = new DecodeContext(e, "accessControlList");
      o.setAccessControlList((AccessControlList) StoreUtil.decodeObject(AccessControlList.class, attr, store, dctx));
    }
    // A malformed visibility is ignored here too, so the existing value stays.
    attr = (String) attributes.get("visibility");
    if(attr != null) {
      try {
        o.setVisibility(Integer.valueOf(attr));
      }
      catch (NumberFormatException ignore) {
      }
    }
    // Each member reference comes with a separate ...DBID string attribute, and both are restored
    // when present. The object is set first and the DBID second.
    attr = (String) attributes.get("declaredManager");
    if(attr != null) {
      dctx = new DecodeContext(e, "declaredManager");
      o.setDeclaredManager((Member) StoreUtil.decodeObject(Member.class, attr, store, dctx));
    }
    attr = (String) attributes.get("declaredManagerDBID");
    if(attr != null) {
      dctx = new DecodeContext(e, "declaredManagerDBID");
      o.setDeclaredManagerDBID((String) StoreUtil.decodeObject(String.class, attr, store, dctx));
    }
    attr = (String) attributes.get("assistant");
    if(attr != null) {
      dctx = new DecodeContext(e, "assistant");
      o.setAssistant((Member) StoreUtil.decodeObject(Member.class, attr, store, dctx));
    }
    attr = (String) attributes.get("assistantDBID");
    if(attr != null) {
      dctx = new DecodeContext(e, "assistantDBID");
      o.setAssistantDBID((String) StoreUtil.decodeObject(String.class, attr, store, dctx));
    }
    attr = (String) attributes.get("assistantSet");
    if(attr != null) {
      dctx = new DecodeContext(e, "assistantSet");
      o.setAssistantSet((TreeSet) StoreUtil.decodeObject(TreeSet.class, attr, store, dctx));
    }
    attr = (String) attributes.get("assistantSetDBID");
    if(attr != null) {
      dctx = new DecodeContext(e, "assistantSetDBID");
      o.setAssistantSetDBID((HashSet) StoreUtil.decodeObject(HashSet.class, attr, store, dctx));
    }
    attr = (String) attributes.get("teamPortal");
    if(attr != null) {
      dctx = new DecodeContext(e, "teamPortal");
      o.setTeamPortal((PortalInterface) StoreUtil.decodeObject(PortalInterface.class, attr, store, dctx));
    }
    attr = (String) attributes.get("ldapDN");
    if(attr != null) {
      dctx = new DecodeContext(e, "ldapDN");
      o.setLdapDN((String) StoreUtil.decodeObject(String.class, attr, store, dctx));
    }
    // Same rule as webdavAccess: only a case-insensitive "true" turns sync on.
    attr = (String) attributes.get("ldapSync");
    if(attr != null) {
      o.setLdapSync(Boolean.valueOf(attr));
    }
    attr = (String) attributes.get("lastLdapSynchro");
    if(attr != null) {
      dctx = new DecodeContext(e, "lastLdapSynchro");
      o.setLastLdapSynchro((Date) StoreUtil.decodeObject(Date.class, attr, store, dctx));
    }
    attr = (String) attributes.get("author");
    if(attr != null) {
      dctx = new DecodeContext(e, "author");
      o.setAuthor((Member) StoreUtil.decodeObject(Member.class, attr, store, dctx));
    }
    attr = (String) attributes.get("authorDBID");
    if(attr != null) {
      dctx = new DecodeContext(e, "authorDBID");
      o.setAuthorDBID((String) StoreUtil.decodeObject(String.class, attr, store, dctx));
    }
    attr = (String) attributes.get("opAuthor");
    if(attr != null) {
      dctx = new DecodeContext(e, "opAuthor");
      o.setOpAuthor((Member) StoreUtil.decodeObject(Member.class, attr, store, dctx));
    }
    attr = (String) attributes.get("opDelegate");
    if(attr != null) {
      dctx = new DecodeContext(e, "opDelegate");
      o.setOpDelegate((Member) StoreUtil.decodeObject(Member.class, attr, store, dctx));
    }
    attr = (String) attributes.get("extension");
    if(attr != null) {
      dctx = new DecodeContext(e, "extension");
      o.setExtension((DataExtension) StoreUtil.decodeObject(DataExtension.class, attr, store, dctx));
    }
    attr = (String) attributes.get("importMap");
    if(attr != null) {
      dctx = new DecodeContext(e, "importMap");
      o.setImportMap((HashMap) StoreUtil.decodeObject(HashMap.class, attr, store, dctx));
    }
    attr = (String) attributes.get("extraDataMap");
    if(attr != null) {
      dctx = new DecodeContext(e, "extraDataMap");
      o.setExtraDataMap((HashMap) StoreUtil.decodeObject(HashMap.class, attr, store, dctx));
    }
    // The creation and modification dates are decoded as Date like the other fields. They are
    // applied last only because of their position in this sequence.
    attr = (String) attributes.get("cdate");
    if(attr != null) {
      dctx = new DecodeContext(e, "cdate");
      o.setCdate((Date) StoreUtil.decodeObject(Date.class, attr, store, dctx));
    }
    attr = (String) attributes.get("mdate");
    if(attr != null) {
      dctx = new DecodeContext(e, "mdate");
      o.setMdate((Date) StoreUtil.decodeObject(Date.class, attr, store, dctx));
    }
  }

  /**
   * Builds the attribute map for storage, with one entry for each field that setAttributes
   * understands. Each key is put unconditionally, whatever the field value is. Object values pass
   * through StoreUtil.encodeObject. Numeric and boolean fields use String.valueOf, so an order of
   * 7 is written as "7", and setAttributes parses that back to 7.
   */
  public Map<String, String> getAttributes(Storable s, Store store) {
    Group o = (Group) s;
    Map attributes = new HashMap();
    attributes.put("name", StoreUtil.encodeObject(o.getName(), store));
    attributes.put("nameML", StoreUtil.encodeObject(o.getNameML(), store));
    attributes.put("description", StoreUtil.encodeObject(o.getDescription(), store));
    // String.valueOf gives the plain decimal form that Integer.valueOf in setAttributes accepts.
    attributes.put("order", String.valueOf(o.getOrder()));
    attributes.put("rightFromClassMap", StoreUtil.encodeObject(o.getRightFromClassMap(), store));
    attributes.put("cookieMaxAge", String.valueOf(o.getCookieMaxAge()));
    attributes.put("useCategorySet", StoreUtil.encodeObject(o.getUseCategorySet(), store));
    attributes.put("workspace", StoreUtil.encodeObject(o.getWorkspace(), store));
    attributes.put("notification", StoreUtil.encodeObject(o.getNotification(), store));
    // Written as "true" or "false", which Boolean.valueOf reads back unchanged.
    attributes.put("webdavAccess", String.valueOf(o.getWebdavAccess()));
    attributes.put("parentSet", StoreUtil.encodeObject(o.getParentSet(), store));
    attributes.put("accessControlList", StoreUtil.encodeObject(o.getAccessControlList(), store));
    attributes.put("visibility", String.valueOf(o.getVisibility()));
    attributes.put("declaredManager", StoreUtil.encodeObject(o.getDeclaredManager(), store));
    attributes.put("declaredManagerDBID", StoreUtil.encodeObject(o.getDeclaredManagerDBID(), store));
    attributes.put("assistant", StoreUtil.encodeObject(o.getAssistant(), store));
    attributes.put("assistantDBID", StoreUtil.encodeObject(o.getAssistantDBID(), store));
    attributes.put("assistantSet", StoreUtil.encodeObject(o.getAssistantSet(), store));
    attributes.put("assistantSetDBID", StoreUtil.encodeObject(o.getAssistantSetDBID(), store));
    attributes.put("teamPortal", StoreUtil.encodeObject(o.getTeamPortal(), store));
    attributes.put("ldapDN", StoreUtil.encodeObject(o.getLdapDN(), store));
    attributes.put("ldapSync", String.valueOf(o.getLdapSync()));
    attributes.put("lastLdapSynchro", StoreUtil.encodeObject(o.getLastLdapSynchro(), store));
    attributes.put("author", StoreUtil.encodeObject(o.getAuthor(), store));
    attributes.put("authorDBID", StoreUtil.encodeObject(o.getAuthorDBID(), store));
    attributes.put("opAuthor", StoreUtil.encodeObject(o.getOpAuthor(), store));
    attributes.put("opDelegate", StoreUtil.encodeObject(o.getOpDelegate(), store));
    attributes.put("extension", StoreUtil.encodeObject(o.getExtension(), store));
    attributes.put("importMap", StoreUtil.encodeObject(o.getImportMap(), store));
    attributes.put("extraDataMap", StoreUtil.encodeObject(o.getExtraDataMap(), store));
    attributes.put("cdate", StoreUtil.encodeObject(o.getCdate(), store));
    attributes.put("mdate", StoreUtil.encodeObject(o.getMdate(), store));
    return attributes;
  }

}
