/*
 * Converts a DataRight to and from a map of string attributes held by the store. getAttributes
 * writes every field under its own key, and setAttributes reads a log entry's attribute map back
 * onto an existing DataRight. The three flags pass through String.valueOf and Boolean.valueOf, and
 * the other fields pass through StoreUtil encoding and decoding with the store. Keys must match
 * between the two methods, because a key missing from an entry leaves that field unchanged.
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

/**
 * Handler of {@link DataRight}
 * 
 */
public class DataRight_HANDLER implements StorableHandler {

  @Override
  public void setAttributes(Storable s, StorableLogEntry e, Store store) {
    DataRight dr = (DataRight) s;
    Map<String, String> m = e.getAttributes();

    String val = null;

    // Each attribute is applied only when its key is present, so an entry listing just some keys
    // updates just those fields.
    val = m.get("publish");
    if (val != null) {
      // Boolean.valueOf yields true only for "true" in any case: "TRUE" gives true, while "yes" or
      // "1" give false.
      dr.setPublish(Boolean.valueOf(val));
    }

    val = m.get("updateOther");
    if (val != null) {
      dr.setUpdateOther(Boolean.valueOf(val));
    }

    val = m.get("deleteOther");
    if (val != null) {
      dr.setDeleteOther(Boolean.valueOf(val));
    }

    val = m.get("author");
    if (val != null) {
      // The DecodeContext carries the entry and attribute name into the decoding of the referenced
      // Member.
      dr.setAuthor((Member) StoreUtil.decodeObject(Member.class, val, store, new DecodeContext(e, "author")));
    }

    val = m.get("authorDBID");
    if (val != null) {
      dr.setAuthorDBID((String) StoreUtil.decodeObject(String.class, val, store, new DecodeContext(e, "authorDBID")));
    }

    val = m.get("opAuthor");
    if (val != null) {
      dr.setOpAuthor((Member) StoreUtil.decodeObject(Member.class, val, store, new DecodeContext(e, "opAuthor")));
    }

    val = m.get("opDelegate");
    if (val != null) {
      dr.setOpDelegate((Member) StoreUtil.decodeObject(Member.class, val, store, new DecodeContext(e, "opDelegate")));
    }

    val = m.get("extension");
    if (val != null) {
      dr.setExtension((DataExtension) StoreUtil.decodeObject(DataExtension.class, val, store, new DecodeContext(e, "extension")));
    }

    val = m.get("importMap");
    if (val != null) {
      dr.setImportMap((HashMap) StoreUtil.decodeObject(HashMap.class, val, store, new DecodeContext(e, "importMap")));
    }

    val = m.get("extraDataMap");
    if (val != null) {
      dr.setExtraDataMap((HashMap) StoreUtil.decodeObject(HashMap.class, val, store, new DecodeContext(e, "extraDataMap")));
    }

    val = m.get("cdate");
    if (val != null) {
      dr.setCdate((Date) StoreUtil.decodeObject(Date.class, val, store, new DecodeContext(e, "cdate")));
    }

    val = m.get("mdate");
    if (val != null) {
      dr.setMdate((Date) StoreUtil.decodeObject(Date.class, val, store, new DecodeContext(e, "mdate")));
    }
  }

  @Override
  public Map<String, String> getAttributes(Storable s, Store store) {
    DataRight dr = (DataRight) s;
    // A new map is built on each call and always holds all twelve keys that setAttributes reads.
    Map<String, String> m = new HashMap<String, String>();
    m.put("publish", String.valueOf(dr.getPublish()));
    m.put("updateOther", String.valueOf(dr.getUpdateOther()));
    m.put("deleteOther", String.valueOf(dr.getDeleteOther()));
    // References and values are encoded with the store, so setAttributes can turn them back into
    // the same types by decoding through that store.
    m.put("author", StoreUtil.encodeObject(dr.getAuthor(), store));
    m.put("authorDBID", StoreUtil.encodeObject(dr.getAuthorDBID(), store));
    m.put("opAuthor", StoreUtil.encodeObject(dr.getOpAuthor(), store));
    m.put("opDelegate", StoreUtil.encodeObject(dr.getOpDelegate(), store));
    m.put("extension", StoreUtil.encodeObject(dr.getExtension(), store));
    m.put("importMap", StoreUtil.encodeObject(dr.getImportMap(), store));
    m.put("extraDataMap", StoreUtil.encodeObject(dr.getExtraDataMap(), store));
    m.put("cdate", StoreUtil.encodeObject(dr.getCdate(), store));
    m.put("mdate", StoreUtil.encodeObject(dr.getMdate(), store));
    return m;
  }

}
