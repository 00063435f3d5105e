/*
 * Converts a WKRole to and from the store's map of string attributes. getAttributes writes every
 * field, including those inherited from Data, under fixed keys. setAttributes reads the same keys
 * back through the setters. A key missing from a log entry leaves that field as it was, so both
 * methods must keep the same key names.
 */
package com.daldator.jcms.workspace;

import com.daldator.jcms.DataExtension;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jstore.DecodeContext;
import com.daldator.jstore.Storable;
import com.daldator.jstore.StorableHandler;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.jstore.Store;
import com.daldator.jstore.StoreUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WKRole_HANDLER implements StorableHandler {

  @Override
  public void setAttributes(Storable st, StorableLogEntry sle, Store s) {
    WKRole wkrole = (WKRole) st;
    Map attributes = sle.getAttributes();
    String groupListValue = (String) attributes.get("groupList");
    if (groupListValue != null) {
      // setGroupList turns a null decoded list into an empty one; setMemberList below does the
      // same.
      wkrole.setGroupList(
          (ArrayList<Group>) StoreUtil.decodeObject(ArrayList.class, groupListValue, s,
              new DecodeContext(sle, "groupList")));
    }
    String memberListValue = (String) attributes.get("memberList");
    if (memberListValue != null) {
      wkrole.setMemberList(
          (ArrayList<Member>) StoreUtil.decodeObject(ArrayList.class, memberListValue, s,
              new DecodeContext(sle, "memberList")));
    }
    String roleWeightValue = (String) attributes.get("roleWeight");
    if (roleWeightValue != null) {
      // Weights and weight types are decoded separately, and their lengths are not checked against
      // groupList; the WKRole accessors default any missing entry.
      wkrole.setRoleWeight(
          (int[]) StoreUtil.decodeObject(int[].class, roleWeightValue, s,
              new DecodeContext(sle, "roleWeight")));
    }
    String roleWeightTypeValue = (String) attributes.get("roleWeightType");
    if (roleWeightTypeValue != null) {
      wkrole.setRoleWeightType(
          (boolean[]) StoreUtil.decodeObject(boolean[].class, roleWeightTypeValue, s,
              new DecodeContext(sle, "roleWeightType")));
    }
    String isInvolvedAuthorValue = (String) attributes.get("isInvolvedAuthor");
    if (isInvolvedAuthorValue != null) {
      // Boolean.valueOf gives true only for "true", ignoring case; any other text gives false.
      wkrole.setInvolvedAuthor(Boolean.valueOf(isInvolvedAuthorValue));
    }
    String isInvolvedManagerValue = (String) attributes.get("isInvolvedManager");
    if (isInvolvedManagerValue != null) {
      wkrole.setInvolvedManager(Boolean.valueOf(isInvolvedManagerValue));
    }
    String openModeValue = (String) attributes.get("openMode");
    if (openModeValue != null) {
      wkrole.setOpenMode(
          (String) StoreUtil.decodeObject(String.class, openModeValue, s,
              new DecodeContext(sle, "openMode")));
    }
    String groupModeValue = (String) attributes.get("groupMode");
    if (groupModeValue != null) {
      // An unparsable mode is ignored and the previous value stays: 0, AND, on a new object.
      try {
        wkrole.setGroupMode(Integer.valueOf(groupModeValue));
      } catch (NumberFormatException nfe) {
        
      }
    }
    String memberModeValue = (String) attributes.get("memberMode");
    if (memberModeValue != null) {
      try {
        wkrole.setMemberMode(Integer.valueOf(memberModeValue));
      } catch (NumberFormatException nfe) {
        
      }
    }
    // author, authorDBID, opAuthor, opDelegate, extension, importMap, extraDataMap, cdate and
    // mdate are fields inherited from Data, restored here through its setters.
    String authorValue = (String) attributes.get("author");
    if (authorValue != null) {
      wkrole.setAuthor(
          (Member) StoreUtil.decodeObject(Member.class, authorValue, s,
              new DecodeContext(sle, "author")));
    }
    String authorDBIDValue = (String) attributes.get("authorDBID");
    if (authorDBIDValue != null) {
      wkrole.setAuthorDBID(
          (String) StoreUtil.decodeObject(String.class, authorDBIDValue, s,
              new DecodeContext(sle, "authorDBID")));
    }
    String opAuthorValue = (String) attributes.get("opAuthor");
    if (opAuthorValue != null) {
      wkrole.setOpAuthor(
          (Member) StoreUtil.decodeObject(Member.class, opAuthorValue, s,
              new DecodeContext(sle, "opAuthor")));
    }
    String opDelegateValue = (String) attributes.get("opDelegate");
    if (opDelegateValue != null) {
      wkrole.setOpDelegate(
          (Member) StoreUtil.decodeObject(Member.class, opDelegateValue, s,
              new DecodeContext(sle, "opDelegate")));
    }
    String extensionValue = (String) attributes.get("extension");
    if (extensionValue != null) {
      wkrole.setExtension(
          (DataExtension) StoreUtil.decodeObject(DataExtension.class, extensionValue, s,
              new DecodeContext(sle, "extension")));
    }
    String importMapValue = (String) attributes.get("importMap");
    if (importMapValue != null) {
      wkrole.setImportMap(
          (HashMap) StoreUtil.decodeObject(HashMap.class, importMapValue, s,
              new DecodeContext(sle, "importMap")));
    }
    String extraDataMapValue = (String) attributes.get("extraDataMap");
    if (extraDataMapValue != null) {
      wkrole.setExtraDataMap(
          (HashMap) StoreUtil.decodeObject(HashMap.class, extraDataMapValue, s,
              new DecodeContext(sle, "extraDataMap")));
    }
    String cdateValue = (String) attributes.get("cdate");
    if (cdateValue != null) {
      wkrole.setCdate(
          (Date) StoreUtil.decodeObject(Date.class, cdateValue, s,
              new DecodeContext(sle, "cdate")));
    }
    String mdateValue = (String) attributes.get("mdate");
    if (mdateValue != null) {
      wkrole.setMdate(
          (Date) StoreUtil.decodeObject(Date.class, mdateValue, s,
              new DecodeContext(sle, "mdate")));
    }
  }

  @Override
  public Map<String, String> getAttributes(Storable st, Store s) {
    WKRole wkrole = (WKRole) st;
    Map map = new HashMap();
    map.put("groupList", StoreUtil.encodeObject(wkrole.getGroupList(), s));
    map.put("memberList", StoreUtil.encodeObject(wkrole.getMemberList(), s));
    map.put("roleWeight", StoreUtil.encodeObject(wkrole.getRoleWeight(), s));
    map.put("roleWeightType", StoreUtil.encodeObject(wkrole.getRoleWeightType(), s));
    map.put("isInvolvedAuthor", String.valueOf(wkrole.isInvolvedAuthor()));
    map.put("isInvolvedManager", String.valueOf(wkrole.isInvolvedManager()));
    // getOpenMode replaces null with disabled, so a null open mode is stored as disabled.
    map.put("openMode", StoreUtil.encodeObject(wkrole.getOpenMode(), s));
    // Written as a decimal string and read back with Integer.valueOf.
    map.put("groupMode", String.valueOf(wkrole.getGroupMode()));
    map.put("memberMode", String.valueOf(wkrole.getMemberMode()));
    map.put("author", StoreUtil.encodeObject(wkrole.getAuthor(), s));
    map.put("authorDBID", StoreUtil.encodeObject(wkrole.getAuthorDBID(), s));
    map.put("opAuthor", StoreUtil.encodeObject(wkrole.getOpAuthor(), s));
    map.put("opDelegate", StoreUtil.encodeObject(wkrole.getOpDelegate(), s));
    map.put("extension", StoreUtil.encodeObject(wkrole.getExtension(), s));
    map.put("importMap", StoreUtil.encodeObject(wkrole.getImportMap(), s));
    map.put("extraDataMap", StoreUtil.encodeObject(wkrole.getExtraDataMap(), s));
    map.put("cdate", StoreUtil.encodeObject(wkrole.getCdate(), s));
    map.put("mdate", StoreUtil.encodeObject(wkrole.getMdate(), s));
    return map;
  }

}
