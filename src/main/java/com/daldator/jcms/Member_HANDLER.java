/*
 * Maps a Member to and from the flat string attributes of a jstore log entry. setAttributes reads
 * each known key from the entry and writes it into the object, and getAttributes builds the
 * reverse map from the object's getters. Both methods use the same key strings, so a value written
 * under one key is read back under that key. Integer fields go through String.valueOf and
 * Integer.valueOf, and boolean fields through String.valueOf and Boolean.valueOf. Every other
 * field goes through StoreUtil.encodeObject and StoreUtil.decodeObject with the store passed in,
 * and the handler keeps no state between calls.
 */
package com.daldator.jcms;

import com.daldator.jstore.DecodeContext;
import com.daldator.jstore.Storable;
import com.daldator.jstore.StorableHandler;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.jstore.Store;
import com.daldator.jstore.StoreUtil;

import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

/**
 * <p/>
 * This class handles jstore supported field types on 'Member'.
 * <p/>
 * See also {@link StoreUtil} documentation
 */
public class Member_HANDLER
  implements StorableHandler {
  
  /** 
   * Sets the value of a given field from store entry to object 
   * @see StorableHandler#setAttributes
   */
  @Override
  public void setAttributes(Storable storable,
                            StorableLogEntry entry,
                            Store store) {
    // The cast requires the handler to be given a Member; any other Storable throws
    // ClassCastException before any field is touched.
    Member obj = (Member)storable;
    Map<String, String> attributes = entry.getAttributes();
    // Reused for each key in turn. A null after lookup means the key is absent from the entry, so
    // the setter is skipped and the object keeps the value it already had for that field.
    String fieldValue = null;
    
    // Worked case: usage "12" sets 12, while usage "abc" makes Integer.valueOf throw
    // NumberFormatException, which is swallowed, so usage stays as it was and the rest of the
    // entry is still applied.
    fieldValue = attributes.get("usage");
    if (fieldValue != null) {
      // Values that are not valid integers are ignored
      try {
        obj.setUsage(Integer.valueOf(fieldValue));
      } catch (NumberFormatException e) {
      }
    }
    
    fieldValue = attributes.get("login");
    if (fieldValue != null) {
      // Each decodeObject call gets the target class, the raw string, the store and a new
      // DecodeContext naming the entry and this field, and its result is cast to the setter's
      // type. The string fields below all repeat this pattern.
      obj.setLogin((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "login")));
    }
    
    fieldValue = attributes.get("password");
    if (fieldValue != null) {
      obj.setPassword((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "password")));
    }
    
    fieldValue = attributes.get("name");
    if (fieldValue != null) {
      obj.setName((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "name")));
    }
    
    fieldValue = attributes.get("firstName");
    if (fieldValue != null) {
      obj.setFirstName((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "firstName")));
    }
    
    fieldValue = attributes.get("salutation");
    if (fieldValue != null) {
      obj.setSalutation((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "salutation")));
    }
    
    fieldValue = attributes.get("organization");
    if (fieldValue != null) {
      obj.setOrganization((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "organization")));
    }
    
    fieldValue = attributes.get("department");
    if (fieldValue != null) {
      obj.setDepartment((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "department")));
    }
    
    fieldValue = attributes.get("jobTitle");
    if (fieldValue != null) {
      obj.setJobTitle((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "jobTitle")));
    }
    
    fieldValue = attributes.get("email");
    if (fieldValue != null) {
      obj.setEmail((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "email")));
    }
    
    fieldValue = attributes.get("isEmailVisible");
    if (fieldValue != null) {
      // Boolean.valueOf yields true only for "true" in any letter case. "TRUE" gives true, while
      // "yes", "1" or an empty string give false, so a malformed flag becomes false instead of
      // being skipped like a bad integer.
      obj.setEmailVisible(Boolean.valueOf(fieldValue));
    }
    
    fieldValue = attributes.get("phone");
    if (fieldValue != null) {
      obj.setPhone((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "phone")));
    }
    
    fieldValue = attributes.get("mobile");
    if (fieldValue != null) {
      obj.setMobile((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "mobile")));
    }
    
    fieldValue = attributes.get("street");
    if (fieldValue != null) {
      obj.setStreet((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "street")));
    }
    
    fieldValue = attributes.get("postalCode");
    if (fieldValue != null) {
      obj.setPostalCode((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "postalCode")));
    }
    
    fieldValue = attributes.get("poBox");
    if (fieldValue != null) {
      obj.setPoBox((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "poBox")));
    }
    
    fieldValue = attributes.get("region");
    if (fieldValue != null) {
      obj.setRegion((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "region")));
    }
    
    fieldValue = attributes.get("locality");
    if (fieldValue != null) {
      obj.setLocality((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "locality")));
    }
    
    fieldValue = attributes.get("country");
    if (fieldValue != null) {
      obj.setCountry((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "country")));
    }
    
    fieldValue = attributes.get("zoneId");
    if (fieldValue != null) {
      // ZoneId is not parsed here but decoded through StoreUtil with ZoneId.class as target, so it
      // reads back whatever string form encodeObject produced in getAttributes.
      obj.setZoneId((ZoneId)StoreUtil.decodeObject(ZoneId.class, fieldValue, store, new DecodeContext(entry, "zoneId")));
    }
    
    fieldValue = attributes.get("address");
    if (fieldValue != null) {
      obj.setAddress((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "address")));
    }
    
    fieldValue = attributes.get("info");
    if (fieldValue != null) {
      obj.setInfo((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "info")));
    }
    
    fieldValue = attributes.get("photo");
    if (fieldValue != null) {
      obj.setPhoto((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "photo")));
    }
    
    fieldValue = attributes.get("declaredGroups");
    if (fieldValue != null) {
      // Array target: the decoded value is cast to Group[], so the object returned must have that
      // runtime array type or the cast throws ClassCastException.
      obj.setDeclaredGroups((Group[])StoreUtil.decodeObject(Group[].class, fieldValue, store, new DecodeContext(entry, "declaredGroups")));
    }
    
    fieldValue = attributes.get("isAdmin");
    if (fieldValue != null) {
      obj.setAdmin(Boolean.valueOf(fieldValue));
    }
    
    fieldValue = attributes.get("assistant");
    if (fieldValue != null) {
      // The assistant is kept under two keys, as a decoded Member reference here and as a separate
      // string under assistantDBID. Each key is read on its own, so either may be present without
      // the other. declaredManager and author are paired with their DBID keys in the same way.
      obj.setAssistant((Member)StoreUtil.decodeObject(Member.class, fieldValue, store, new DecodeContext(entry, "assistant")));
    }
    
    fieldValue = attributes.get("assistantDBID");
    if (fieldValue != null) {
      obj.setAssistantDBID((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "assistantDBID")));
    }
    
    fieldValue = attributes.get("declaredManager");
    if (fieldValue != null) {
      obj.setDeclaredManager((Member)StoreUtil.decodeObject(Member.class, fieldValue, store, new DecodeContext(entry, "declaredManager")));
    }
    
    fieldValue = attributes.get("declaredManagerDBID");
    if (fieldValue != null) {
      obj.setDeclaredManagerDBID((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "declaredManagerDBID")));
    }
    
    fieldValue = attributes.get("ldapSync");
    if (fieldValue != null) {
      obj.setLdapSync(Boolean.valueOf(fieldValue));
    }
    
    fieldValue = attributes.get("lastLdapSynchro");
    if (fieldValue != null) {
      obj.setLastLdapSynchro((Date)StoreUtil.decodeObject(Date.class, fieldValue, store, new DecodeContext(entry, "lastLdapSynchro")));
    }
    
    fieldValue = attributes.get("rightFromClassMap");
    if (fieldValue != null) {
      // Maps and sets are decoded to raw HashMap, TreeSet or HashSet classes and cast without type
      // arguments, so their element types are not checked at this point.
      obj.setRightFromClassMap((HashMap)StoreUtil.decodeObject(HashMap.class, fieldValue, store, new DecodeContext(entry, "rightFromClassMap")));
    }
    
    fieldValue = attributes.get("useCategoryMode");
    if (fieldValue != null) {
      // Values that are not valid integers are ignored
      try {
        obj.setUseCategoryMode(Integer.valueOf(fieldValue));
      } catch (NumberFormatException e) {
      }
    }
    
    fieldValue = attributes.get("language");
    if (fieldValue != null) {
      obj.setLanguage((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "language")));
    }
    
    fieldValue = attributes.get("notification");
    if (fieldValue != null) {
      obj.setNotification((Notification)StoreUtil.decodeObject(Notification.class, fieldValue, store, new DecodeContext(entry, "notification")));
    }
    
    fieldValue = attributes.get("webdavAccess");
    if (fieldValue != null) {
      obj.setWebdavAccess(Boolean.valueOf(fieldValue));
    }
    
    fieldValue = attributes.get("useCategorySet");
    if (fieldValue != null) {
      obj.setUseCategorySet((TreeSet)StoreUtil.decodeObject(TreeSet.class, fieldValue, store, new DecodeContext(entry, "useCategorySet")));
    }
    
    fieldValue = attributes.get("readCategorySet");
    if (fieldValue != null) {
      obj.setReadCategorySet((TreeSet)StoreUtil.decodeObject(TreeSet.class, fieldValue, store, new DecodeContext(entry, "readCategorySet")));
    }
    
    fieldValue = attributes.get("delegateMemberSet");
    if (fieldValue != null) {
      obj.setDelegateMemberSet((TreeSet)StoreUtil.decodeObject(TreeSet.class, fieldValue, store, new DecodeContext(entry, "delegateMemberSet")));
    }
    
    fieldValue = attributes.get("delegateMemberSetDBID");
    if (fieldValue != null) {
      // Unlike the three sets just above, this one is decoded with HashSet.class and cast to
      // HashSet.
      obj.setDelegateMemberSetDBID((HashSet)StoreUtil.decodeObject(HashSet.class, fieldValue, store, new DecodeContext(entry, "delegateMemberSetDBID")));
    }
    
    fieldValue = attributes.get("encodedAlertRules");
    if (fieldValue != null) {
      obj.setEncodedAlertRules((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "encodedAlertRules")));
    }
    
    fieldValue = attributes.get("author");
    if (fieldValue != null) {
      obj.setAuthor((Member)StoreUtil.decodeObject(Member.class, fieldValue, store, new DecodeContext(entry, "author")));
    }
    
    fieldValue = attributes.get("authorDBID");
    if (fieldValue != null) {
      obj.setAuthorDBID((String)StoreUtil.decodeObject(String.class, fieldValue, store, new DecodeContext(entry, "authorDBID")));
    }
    
    fieldValue = attributes.get("opAuthor");
    if (fieldValue != null) {
      // opAuthor and opDelegate have no companion DBID key, so only the decoded Member reference
      // is restored.
      obj.setOpAuthor((Member)StoreUtil.decodeObject(Member.class, fieldValue, store, new DecodeContext(entry, "opAuthor")));
    }
    
    fieldValue = attributes.get("opDelegate");
    if (fieldValue != null) {
      obj.setOpDelegate((Member)StoreUtil.decodeObject(Member.class, fieldValue, store, new DecodeContext(entry, "opDelegate")));
    }
    
    fieldValue = attributes.get("extension");
    if (fieldValue != null) {
      obj.setExtension((DataExtension)StoreUtil.decodeObject(DataExtension.class, fieldValue, store, new DecodeContext(entry, "extension")));
    }
    
    fieldValue = attributes.get("importMap");
    if (fieldValue != null) {
      obj.setImportMap((HashMap)StoreUtil.decodeObject(HashMap.class, fieldValue, store, new DecodeContext(entry, "importMap")));
    }
    
    fieldValue = attributes.get("extraDataMap");
    if (fieldValue != null) {
      obj.setExtraDataMap((HashMap)StoreUtil.decodeObject(HashMap.class, fieldValue, store, new DecodeContext(entry, "extraDataMap")));
    }
    
    fieldValue = attributes.get("cdate");
    if (fieldValue != null) {
      // Like every other key here, the two dates are optional, so an entry that carries only mdate
      // leaves cdate as it was.
      obj.setCdate((Date)StoreUtil.decodeObject(Date.class, fieldValue, store, new DecodeContext(entry, "cdate")));
    }
    
    fieldValue = attributes.get("mdate");
    if (fieldValue != null) {
      obj.setMdate((Date)StoreUtil.decodeObject(Date.class, fieldValue, store, new DecodeContext(entry, "mdate")));
    }
    
  }

  /** 
   * Gets the value of a given field from object as string map 
   * @see StorableHandler#getAttributes
   */
  @Override
  public Map<String, String> getAttributes(Storable storable,
                                           Store store) {
    // Same cast as in setAttributes: a non-Member Storable throws ClassCastException.
    Member obj = (Member)storable;
    
    // A fresh HashMap per call, given one entry for each key that setAttributes reads, whatever
    // the field values are. If encodeObject returns null for a field, HashMap keeps the null
    // value, and setAttributes later treats that key as absent.
    Map<String, String> map = new HashMap<>();
    // Integer fields are written with String.valueOf so Integer.valueOf can read them back: usage
    // 12 becomes "12". If the getter returned a null Integer, the text "null" would be written,
    // which setAttributes rejects and ignores.
    map.put("usage", String.valueOf(obj.getUsage()));
    map.put("login", StoreUtil.encodeObject(obj.getLogin(), store));
    map.put("password", StoreUtil.encodeObject(obj.getPassword(), store));
    map.put("name", StoreUtil.encodeObject(obj.getName(), store));
    map.put("firstName", StoreUtil.encodeObject(obj.getFirstName(), store));
    map.put("salutation", StoreUtil.encodeObject(obj.getSalutation(), store));
    map.put("organization", StoreUtil.encodeObject(obj.getOrganization(), store));
    map.put("department", StoreUtil.encodeObject(obj.getDepartment(), store));
    map.put("jobTitle", StoreUtil.encodeObject(obj.getJobTitle(), store));
    map.put("email", StoreUtil.encodeObject(obj.getEmail(), store));
    // Flags become "true" or "false", which Boolean.valueOf restores exactly. A null Boolean would
    // be written as "null" and read back as false.
    map.put("isEmailVisible", String.valueOf(obj.isEmailVisible()));
    map.put("phone", StoreUtil.encodeObject(obj.getPhone(), store));
    map.put("mobile", StoreUtil.encodeObject(obj.getMobile(), store));
    map.put("street", StoreUtil.encodeObject(obj.getStreet(), store));
    map.put("postalCode", StoreUtil.encodeObject(obj.getPostalCode(), store));
    map.put("poBox", StoreUtil.encodeObject(obj.getPoBox(), store));
    map.put("region", StoreUtil.encodeObject(obj.getRegion(), store));
    map.put("locality", StoreUtil.encodeObject(obj.getLocality(), store));
    map.put("country", StoreUtil.encodeObject(obj.getCountry(), store));
    // Written in StoreUtil's encoded form, which setAttributes decodes with ZoneId.class.
    map.put("zoneId", StoreUtil.encodeObject(obj.getZoneId(), store));
    map.put("address", StoreUtil.encodeObject(obj.getAddress(), store));
    map.put("info", StoreUtil.encodeObject(obj.getInfo(), store));
    map.put("photo", StoreUtil.encodeObject(obj.getPhoto(), store));
    map.put("declaredGroups", StoreUtil.encodeObject(obj.getDeclaredGroups(), store));
    map.put("isAdmin", String.valueOf(obj.isAdmin()));
    // Both the reference and its DBID string are written from separate getters, so nothing here
    // keeps the two consistent with each other.
    map.put("assistant", StoreUtil.encodeObject(obj.getAssistant(), store));
    map.put("assistantDBID", StoreUtil.encodeObject(obj.getAssistantDBID(), store));
    map.put("declaredManager", StoreUtil.encodeObject(obj.getDeclaredManager(), store));
    map.put("declaredManagerDBID", StoreUtil.encodeObject(obj.getDeclaredManagerDBID(), store));
    // ldapSync, and webdavAccess below, are written with String.valueOf and read back with
    // Boolean.valueOf like the other flags.
    map.put("ldapSync", String.valueOf(obj.getLdapSync()));
    map.put("lastLdapSynchro", StoreUtil.encodeObject(obj.getLastLdapSynchro(), store));
    map.put("rightFromClassMap", StoreUtil.encodeObject(obj.getRightFromClassMap(), store));
    // Follows the same integer path as usage, so a stored value that is not a valid integer is
    // dropped on read.
    map.put("useCategoryMode", String.valueOf(obj.getUseCategoryMode()));
    map.put("language", StoreUtil.encodeObject(obj.getLanguage(), store));
    map.put("notification", StoreUtil.encodeObject(obj.getNotification(), store));
    map.put("webdavAccess", String.valueOf(obj.getWebdavAccess()));
    map.put("useCategorySet", StoreUtil.encodeObject(obj.getUseCategorySet(), store));
    map.put("readCategorySet", StoreUtil.encodeObject(obj.getReadCategorySet(), store));
    map.put("delegateMemberSet", StoreUtil.encodeObject(obj.getDelegateMemberSet(), store));
    map.put("delegateMemberSetDBID", StoreUtil.encodeObject(obj.getDelegateMemberSetDBID(), store));
    map.put("encodedAlertRules", StoreUtil.encodeObject(obj.getEncodedAlertRules(), store));
    map.put("author", StoreUtil.encodeObject(obj.getAuthor(), store));
    map.put("authorDBID", StoreUtil.encodeObject(obj.getAuthorDBID(), store));
    map.put("opAuthor", StoreUtil.encodeObject(obj.getOpAuthor(), store));
    map.put("opDelegate", StoreUtil.encodeObject(obj.getOpDelegate(), store));
    map.put("extension", StoreUtil.encodeObject(obj.getExtension(), store));
    map.put("importMap", StoreUtil.encodeObject(obj.getImportMap(), store));
    map.put("extraDataMap", StoreUtil.encodeObject(obj.getExtraDataMap(), store));
    map.put("cdate", StoreUtil.encodeObject(obj.getCdate(), store));
    map.put("mdate", StoreUtil.encodeObject(obj.getMdate(), store));
    // The map is new on every call and is not cached in the handler.
    return map;
  }
  
}
