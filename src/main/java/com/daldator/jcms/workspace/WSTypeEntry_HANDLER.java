/*
 * Converts a WSTypeEntry to and from the string attribute map of a store log entry. getAttributes
 * encodes each field of the entry under a fixed key, mostly through StoreUtil.encodeObject, and
 * setAttributes reads the same keys back from a StorableLogEntry and decodes each one into the
 * setter of the matching field. The two methods share no state, so the key names and the types
 * used on both sides are the only contract between them. A key renamed on one side only stops that
 * field from surviving a write and read.
 */
package com.daldator.jcms.workspace;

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

/**
 * Holds no fields, so one instance can serve any number of entries.
 */
public class WSTypeEntry_HANDLER implements StorableHandler {

  /**
   * Applies a log entry to an existing entry rather than building a new one. A key whose value is
   * null or absent leaves the current field untouched, so a partial entry only changes the fields
   * it carries.
   */
  public void setAttributes(Storable s, StorableLogEntry logEntry, Store store) {
    WSTypeEntry ws = (WSTypeEntry) s;
    Map attributes = logEntry.getAttributes();
    String value;
    value = (String) attributes.get("className");
    if (value != null) {
      // Every decoded field gets its own DecodeContext pairing the log entry with the attribute
      // name. The decoder's result is cast to the setter's type, so the class passed as the first
      // argument must match that cast.
      ws.setClassName((String) StoreUtil.decodeObject(String.class, value, store,
              new DecodeContext(logEntry, "className")));
    }
    value = (String) attributes.get("debatable");
    if (value != null) {
      // The debatable and tab flags go through decodeObject with Boolean.class, unlike the three
      // flags further down, so their text format is whatever StoreUtil uses for Boolean.
      ws.setDebatable((Boolean) StoreUtil.decodeObject(Boolean.class, value,
              store, new DecodeContext(logEntry, "debatable")));
    }
    value = (String) attributes.get("categoryTab");
    if (value != null) {
      ws.setCategoryTab((Boolean) StoreUtil.decodeObject(Boolean.class, value,
              store, new DecodeContext(logEntry, "categoryTab")));
    }
    value = (String) attributes.get("templateTab");
    if (value != null) {
      ws.setTemplateTab((Boolean) StoreUtil.decodeObject(Boolean.class, value,
              store, new DecodeContext(logEntry, "templateTab")));
    }
    value = (String) attributes.get("readRightTab");
    if (value != null) {
      ws.setReadRightTab((Boolean) StoreUtil.decodeObject(Boolean.class, value,
              store, new DecodeContext(logEntry, "readRightTab")));
    }
    value = (String) attributes.get("updateRightTab");
    if (value != null) {
      ws.setUpdateRightTab((Boolean) StoreUtil.decodeObject(Boolean.class,
              value, store, new DecodeContext(logEntry, "updateRightTab")));
    }
    value = (String) attributes.get("workflowTab");
    if (value != null) {
      ws.setWorkflowTab((Boolean) StoreUtil.decodeObject(Boolean.class, value,
              store, new DecodeContext(logEntry, "workflowTab")));
    }
    value = (String) attributes.get("advancedTab");
    if (value != null) {
      ws.setAdvancedTab((Boolean) StoreUtil.decodeObject(Boolean.class, value,
              store, new DecodeContext(logEntry, "advancedTab")));
    }
    value = (String) attributes.get("categories");
    if (value != null) {
      // Array and map fields are each decoded as a whole value from the single string stored under
      // their key.
      ws.setCategories((String[]) StoreUtil.decodeObject(String[].class, value,
              store, new DecodeContext(logEntry, "categories")));
    }
    value = (String) attributes.get("groups");
    if (value != null) {
      ws.setGroups((String[]) StoreUtil.decodeObject(String[].class, value,
              store, new DecodeContext(logEntry, "groups")));
    }
    value = (String) attributes.get("labelMap");
    if (value != null) {
      ws.setLabelMap((HashMap) StoreUtil.decodeObject(HashMap.class, value,
              store, new DecodeContext(logEntry, "labelMap")));
    }
    value = (String) attributes.get("descriptionMap");
    if (value != null) {
      ws.setDescriptionMap((HashMap) StoreUtil.decodeObject(HashMap.class,
              value, store, new DecodeContext(logEntry, "descriptionMap")));
    }
    value = (String) attributes.get("useDefaultCategories");
    if (value != null) {
      // These three flags bypass StoreUtil and use Boolean.valueOf, which gives true only for the
      // text "true" in any letter case. For example, "TRUE" gives true, while "1" or "yes" give
      // false. This pairs with the String.valueOf writes in getAttributes.
      ws.setUseDefaultCategories(Boolean.valueOf(value));
    }
    value = (String) attributes.get("useDefaultGroups");
    if (value != null) {
      ws.setUseDefaultGroups(Boolean.valueOf(value));
    }
    value = (String) attributes.get("workflowId");
    if (value != null) {
      ws.setWorkflowId((String) StoreUtil.decodeObject(String.class, value,
              store, new DecodeContext(logEntry, "workflowId")));
    }
    value = (String) attributes.get("instanceWorkflowEnabled");
    if (value != null) {
      ws.setInstanceWorkflowEnabled(Boolean.valueOf(value));
    }
    value = (String) attributes.get("templates");
    if (value != null) {
      ws.setTemplates((String[]) StoreUtil.decodeObject(String[].class, value,
              store, new DecodeContext(logEntry, "templates")));
    }
    value = (String) attributes.get("author");
    if (value != null) {
      // Member references are decoded with the store passed in, so the decoder has the store at
      // hand to turn the stored text back into a Member. authorDBID is kept separately as a plain
      // string.
      ws.setAuthor((Member) StoreUtil.decodeObject(Member.class, value, store,
              new DecodeContext(logEntry, "author")));
    }
    value = (String) attributes.get("authorDBID");
    if (value != null) {
      ws.setAuthorDBID((String) StoreUtil.decodeObject(String.class, value,
              store, new DecodeContext(logEntry, "authorDBID")));
    }
    value = (String) attributes.get("opAuthor");
    if (value != null) {
      ws.setOpAuthor((Member) StoreUtil.decodeObject(Member.class, value, store,
              new DecodeContext(logEntry, "opAuthor")));
    }
    value = (String) attributes.get("opDelegate");
    if (value != null) {
      ws.setOpDelegate((Member) StoreUtil.decodeObject(Member.class, value,
              store, new DecodeContext(logEntry, "opDelegate")));
    }
    value = (String) attributes.get("extension");
    if (value != null) {
      ws.setExtension((DataExtension) StoreUtil.decodeObject(
              DataExtension.class, value, store, new DecodeContext(logEntry, "extension")));
    }
    value = (String) attributes.get("importMap");
    if (value != null) {
      ws.setImportMap((HashMap) StoreUtil.decodeObject(HashMap.class, value,
              store, new DecodeContext(logEntry, "importMap")));
    }
    value = (String) attributes.get("extraDataMap");
    if (value != null) {
      ws.setExtraDataMap((HashMap) StoreUtil.decodeObject(HashMap.class, value,
              store, new DecodeContext(logEntry, "extraDataMap")));
    }
    value = (String) attributes.get("cdate");
    if (value != null) {
      ws.setCdate((Date) StoreUtil.decodeObject(Date.class, value, store,
              new DecodeContext(logEntry, "cdate")));
    }
    value = (String) attributes.get("mdate");
    if (value != null) {
      ws.setMdate((Date) StoreUtil.decodeObject(Date.class, value, store,
              new DecodeContext(logEntry, "mdate")));
    }
  }

  /**
   * Builds a new map on each call, with one entry per key read by setAttributes and in the same
   * order. Every key is written even when the field is null, storing whatever encodeObject returns
   * for null; setAttributes skips only a key whose stored value is null.
   */
  public Map<String, String> getAttributes(Storable s, Store store) {
    WSTypeEntry ws = (WSTypeEntry) s;
    Map attributes = new HashMap();
    attributes.put("className", StoreUtil.encodeObject(ws.getClassName(), store));
    attributes.put("debatable", StoreUtil.encodeObject(ws.getDebatable(), store));
    attributes.put("categoryTab", StoreUtil.encodeObject(ws.getCategoryTab(), store));
    attributes.put("templateTab", StoreUtil.encodeObject(ws.getTemplateTab(), store));
    attributes.put("readRightTab", StoreUtil.encodeObject(ws.getReadRightTab(), store));
    attributes.put("updateRightTab", StoreUtil.encodeObject(ws.getUpdateRightTab(), store));
    attributes.put("workflowTab", StoreUtil.encodeObject(ws.getWorkflowTab(), store));
    attributes.put("advancedTab", StoreUtil.encodeObject(ws.getAdvancedTab(), store));
    attributes.put("categories", StoreUtil.encodeObject(ws.getCategories(), store));
    attributes.put("groups", StoreUtil.encodeObject(ws.getGroups(), store));
    attributes.put("labelMap", StoreUtil.encodeObject(ws.getLabelMap(), store));
    attributes.put("descriptionMap", StoreUtil.encodeObject(ws.getDescriptionMap(), store));
    // These three flags are written with String.valueOf instead of encodeObject so that
    // setAttributes can read them back with Boolean.valueOf. Any text other than "true" written
    // here would be read back as false.
    attributes.put("useDefaultCategories", String.valueOf(ws.getUseDefaultCategories()));
    attributes.put("useDefaultGroups", String.valueOf(ws.getUseDefaultGroups()));
    attributes.put("workflowId", StoreUtil.encodeObject(ws.getWorkflowId(), store));
    attributes.put("instanceWorkflowEnabled",
            String.valueOf(ws.getInstanceWorkflowEnabled()));
    attributes.put("templates", StoreUtil.encodeObject(ws.getTemplates(), store));
    // Members are encoded with the store as well, matching the Member decoding in setAttributes.
    attributes.put("author", StoreUtil.encodeObject(ws.getAuthor(), store));
    attributes.put("authorDBID", StoreUtil.encodeObject(ws.getAuthorDBID(), store));
    attributes.put("opAuthor", StoreUtil.encodeObject(ws.getOpAuthor(), store));
    attributes.put("opDelegate", StoreUtil.encodeObject(ws.getOpDelegate(), store));
    attributes.put("extension", StoreUtil.encodeObject(ws.getExtension(), store));
    attributes.put("importMap", StoreUtil.encodeObject(ws.getImportMap(), store));
    attributes.put("extraDataMap", StoreUtil.encodeObject(ws.getExtraDataMap(), store));
    attributes.put("cdate", StoreUtil.encodeObject(ws.getCdate(), store));
    attributes.put("mdate", StoreUtil.encodeObject(ws.getMdate(), store));
    return attributes;
  }
}
