/*
 * Converts a Notification to and from the string attributes kept by the store. getAttributes
 * encodes ten fields with StoreUtil into a name-to-string map. setAttributes reads the same ten
 * keys back from a log entry and decodes each to its declared type. The two methods must list the
 * same keys, or a field would be written but never restored, or the other way round.
 */
package com.daldator.jcms;

import com.daldator.jstore.DecodeContext;
import com.daldator.jstore.Storable;
import com.daldator.jstore.StorableHandler;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.jstore.Store;
import com.daldator.jstore.StoreUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Notification_HANDLER implements StorableHandler {

  public Notification_HANDLER() {
  }

  /**
   * A key missing from the entry, or mapped to null, leaves that field of the object as it was.
   * Each decode gets a DecodeContext naming the entry and the attribute, and every value is cast
   * from the attribute map to String.
   */
  public void setAttributes(Storable data, StorableLogEntry entry, Store store) {

    Notification obj = (Notification) data;
    Map attMap = entry.getAttributes();
    String s = null;

    // Criteria decode as a whole NotificationCriteria array.
    s = (String) attMap.get("criteria");
    if(s != null) {
        obj.setCriteria((NotificationCriteria[])StoreUtil.decodeObject(
            NotificationCriteria[].class, s, store, new DecodeContext(entry, "criteria")));
    }
    // The author, opAuthor and opDelegate attributes decode to Member references.
    s = (String) attMap.get("author");
    if(s != null) {
        obj.setAuthor((com.daldator.jcms.Member)StoreUtil.decodeObject(
            com.daldator.jcms.Member.class, s, store, new DecodeContext(entry, "author")));
    }
    s = (String) attMap.get("authorDBID");
    if(s != null) {
        obj.setAuthorDBID((String)StoreUtil.decodeObject(
            String.class, s, store, new DecodeContext(entry, "authorDBID")));
    }
    s = (String) attMap.get("opAuthor");
    if(s != null) {
        obj.setOpAuthor((com.daldator.jcms.Member)StoreUtil.decodeObject(
            com.daldator.jcms.Member.class, s, store, new DecodeContext(entry, "opAuthor")));
    }
    s = (String) attMap.get("opDelegate");
    if(s != null) {
        obj.setOpDelegate((com.daldator.jcms.Member)StoreUtil.decodeObject(
            com.daldator.jcms.Member.class, s, store, new DecodeContext(entry, "opDelegate")));
    }
    s = (String) attMap.get("extension");
    if(s != null) {
        obj.setExtension((com.daldator.jcms.DataExtension)StoreUtil.decodeObject(
            com.daldator.jcms.DataExtension.class, s, store, new DecodeContext(entry, "extension")));
    }
    // Both maps decode as HashMap, matching the casts their setters receive.
    s = (String) attMap.get("importMap");
    if(s != null) {
        obj.setImportMap((HashMap)StoreUtil.decodeObject(
            HashMap.class, s, store, new DecodeContext(entry, "importMap")));
    }
    s = (String) attMap.get("extraDataMap");
    if(s != null) {
        obj.setExtraDataMap((HashMap)StoreUtil.decodeObject(
            HashMap.class, s, store, new DecodeContext(entry, "extraDataMap")));
    }
    s = (String) attMap.get("cdate");
    if(s != null) {
        obj.setCdate((Date)StoreUtil.decodeObject(
            Date.class, s, store, new DecodeContext(entry, "cdate")));
    }
    s = (String) attMap.get("mdate");
    if(s != null) {
        obj.setMdate((Date)StoreUtil.decodeObject(
            Date.class, s, store, new DecodeContext(entry, "mdate")));
    }
  }

  /**
   * Every key is put even when its getter returns null; the stored string is then whatever
   * encodeObject produces for null.
   */
  public Map<String, String> getAttributes(Storable data, Store store) {
    Notification obj = (Notification)data;
    Map<String, String> attMap = new HashMap<String, String>();
    attMap.put("criteria", StoreUtil.encodeObject(
        obj.getCriteria(), store));
    attMap.put("author", StoreUtil.encodeObject(
        obj.getAuthor(), store));
    attMap.put("authorDBID", StoreUtil.encodeObject(
        obj.getAuthorDBID(), store));
    attMap.put("opAuthor", StoreUtil.encodeObject(
        obj.getOpAuthor(), store));
    attMap.put("opDelegate", StoreUtil.encodeObject(
        obj.getOpDelegate(), store));
    attMap.put("extension", StoreUtil.encodeObject(
        obj.getExtension(), store));
    attMap.put("importMap", StoreUtil.encodeObject(
        obj.getImportMap(), store));
    attMap.put("extraDataMap", StoreUtil.encodeObject(
        obj.getExtraDataMap(), store));
    // Creation and modification dates are stored like the other fields, through encodeObject.
    attMap.put("cdate", StoreUtil.encodeObject(
        obj.getCdate(), store));
    attMap.put("mdate", StoreUtil.encodeObject(
        obj.getMdate(), store));
    return attMap;
  }
}
