/*
 * Converts an AccessControlList to and from the string attribute map of a store log entry.
 * getAttributes encodes each field under a fixed key, and setAttributes reads those same keys
 * back, turning each string into its field type through StoreUtil with a DecodeContext that names
 * the entry and key. A key must be spelled the same in both methods, or that field is written but
 * never restored when the entry is read again.
 */
package com.daldator.jcms.accesscontrol;

import com.daldator.jcms.DataExtension;
import com.daldator.jcms.Member;
import com.daldator.jstore.DecodeContext;
import com.daldator.jstore.Storable;
import com.daldator.jstore.StorableHandler;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.jstore.Store;
import com.daldator.jstore.StoreUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AccessControlList_HANDLER implements StorableHandler {

  /**
   * Each key is handled on its own: a key missing from the entry is skipped, so that field keeps
   * the value the object already had instead of being reset to null or false.
   */
  @Override
  public void setAttributes(Storable data, StorableLogEntry entry, Store store) {
    // The handler is only meant for AccessControlList data; any other Storable fails here with a
    // ClassCastException.
    AccessControlList accessControlList = (AccessControlList) data;
    Map attsMap = entry.getAttributes();
    String tmp = (String) attsMap.get("name");
    if(tmp != null) {
      accessControlList.setName((String) StoreUtil.decodeObject(String.class, tmp, store, new DecodeContext(entry, "name")));
    }
    tmp = (String) attsMap.get("isWorkspaceACL");
    if(tmp != null) {
      // Boolean.valueOf gives true only for the text "true", in any letter case, so a stored value
      // such as "yes" or "1" sets the flag to false.
      accessControlList.setWorkspaceACL(Boolean.valueOf(tmp));
    }
    tmp = (String) attsMap.get("isAdminOnly");
    if(tmp != null) {
      accessControlList.setAdminOnly(Boolean.valueOf(tmp));
    }
    tmp = (String) attsMap.get("explicitResourceToAuthorizationMap");
    if(tmp != null) {
      accessControlList.setExplicitResourceToAuthorizationMap((HashMap) StoreUtil.decodeObject(HashMap.class, tmp, store, new DecodeContext(entry, "explicitResourceToAuthorizationMap")));
    }
    tmp = (String) attsMap.get("author");
    if(tmp != null) {
      // Member references go through the store-aware decoder, which is why the store is passed
      // along rather than the raw string being kept.
      accessControlList.setAuthor((Member) StoreUtil.decodeObject(Member.class, tmp, store, new DecodeContext(entry, "author")));
    }
    tmp = (String) attsMap.get("authorDBID");
    if(tmp != null) {
      accessControlList.setAuthorDBID((String) StoreUtil.decodeObject(String.class, tmp, store, new DecodeContext(entry, "authorDBID")));
    }
    tmp = (String) attsMap.get("opAuthor");
    if(tmp != null) {
      accessControlList.setOpAuthor((Member) StoreUtil.decodeObject(Member.class, tmp, store, new DecodeContext(entry, "opAuthor")));
    }
    tmp = (String) attsMap.get("opDelegate");
    if(tmp != null) {
      accessControlList.setOpDelegate((Member) StoreUtil.decodeObject(Member.class, tmp, store, new DecodeContext(entry, "opDelegate")));
    }
    tmp = (String) attsMap.get("extension");
    if(tmp != null) {
      accessControlList.setExtension((DataExtension) StoreUtil.decodeObject(DataExtension.class, tmp, store, new DecodeContext(entry, "extension")));
    }
    tmp = (String) attsMap.get("importMap");
    if(tmp != null) {
      accessControlList.setImportMap((HashMap) StoreUtil.decodeObject(HashMap.class, tmp, store, new DecodeContext(entry, "importMap")));
    }
    tmp = (String) attsMap.get("extraDataMap");
    if(tmp != null) {
      accessControlList.setExtraDataMap((HashMap) StoreUtil.decodeObject(HashMap.class, tmp, store, new DecodeContext(entry, "extraDataMap")));
    }
    tmp = (String) attsMap.get("cdate");
    if(tmp != null) {
      accessControlList.setCdate((Date) StoreUtil.decodeObject(Date.class, tmp, store, new DecodeContext(entry, "cdate")));
    }
    tmp = (String) attsMap.get("mdate");
    if(tmp != null) {
      accessControlList.setMdate((Date) StoreUtil.decodeObject(Date.class, tmp, store, new DecodeContext(entry, "mdate")));
    }
  }

  /**
   * Builds the map that setAttributes reads back, using the same thirteen keys.
   */
  @Override
  public Map<String, String> getAttributes(Storable data, Store store) {
    AccessControlList accessControlList = (AccessControlList) data;
    // A new map is built on each call, so callers may change the result without touching the
    // object.
    Map attsMap = new HashMap();
    attsMap.put("name", StoreUtil.encodeObject(accessControlList.getName(), store));
    // Both flags are written with String.valueOf, always as "true" or "false", so a map produced
    // here always sets both flags when read back by setAttributes.
    attsMap.put("isWorkspaceACL", String.valueOf(accessControlList.isWorkspaceACL()));
    attsMap.put("isAdminOnly", String.valueOf(accessControlList.isAdminOnly()));
    // Map, member, extension and date fields all go through the generic encoder, which is the
    // counterpart of the decodeObject calls in setAttributes.
    attsMap.put("explicitResourceToAuthorizationMap", StoreUtil.encodeObject(accessControlList.getExplicitResourceToAuthorizationMap(), store));
    attsMap.put("author", StoreUtil.encodeObject(accessControlList.getAuthor(), store));
    attsMap.put("authorDBID", StoreUtil.encodeObject(accessControlList.getAuthorDBID(), store));
    attsMap.put("opAuthor", StoreUtil.encodeObject(accessControlList.getOpAuthor(), store));
    attsMap.put("opDelegate", StoreUtil.encodeObject(accessControlList.getOpDelegate(), store));
    attsMap.put("extension", StoreUtil.encodeObject(accessControlList.getExtension(), store));
    attsMap.put("importMap", StoreUtil.encodeObject(accessControlList.getImportMap(), store));
    attsMap.put("extraDataMap", StoreUtil.encodeObject(accessControlList.getExtraDataMap(), store));
    attsMap.put("cdate", StoreUtil.encodeObject(accessControlList.getCdate(), store));
    attsMap.put("mdate", StoreUtil.encodeObject(accessControlList.getMdate(), store));
    return attsMap;
  }

}
