/*
 * Converts a CategoryRight to and from the string attribute map that a StorableLogEntry carries
 * for the store. getAttributes writes every field, turning objects into strings with
 * StoreUtil.encodeObject and primitives with String.valueOf. setAttributes reads the same keys
 * back, decoding objects with StoreUtil.decodeObject and a DecodeContext naming the entry and key.
 * A key missing from the map leaves its field as it was, so an entry can change only some fields.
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
import java.util.HashSet;
import java.util.Map;

public class CategoryRight_HANDLER implements StorableHandler {

  @SuppressWarnings("unchecked")
  public void setAttributes(Storable s, StorableLogEntry entry, Store store) {
    CategoryRight r = (CategoryRight)s;
    Map attributes = entry.getAttributes();

    String roots = (String)attributes.get("roots");
    if (roots != null) {
      // Goes through setRoots rather than the field so the decoded set also passes through
      // Util.cleanCollection.
      r.setRoots((HashSet)StoreUtil.decodeObject(HashSet.class, roots, store, new DecodeContext(entry, "roots")));
    }
    
    String mode = (String)attributes.get("mode");
    if (mode != null) {
      // Text that does not parse, such as "abc", is dropped and the previous mode kept; an
      // out-of-range number such as 7 is stored as is, and then isMemberOnly, isGroupOnly and
      // isGroupAndMember all return false.
      try {
        r.setMode(Integer.valueOf(mode));
      } catch (NumberFormatException nfe) {
        // Ignore
      }
    }
    
    String publish = (String)attributes.get("publish");
    if (publish != null) {
      // Boolean.valueOf gives true only for "true" in any letter case; any other text, including
      // "1" or "yes", sets the flag to false.
      r.setPublish(Boolean.valueOf(publish));
    }
    
    String updateOther = (String)attributes.get("updateOther");
    if (updateOther != null) {
      r.setUpdateOther(Boolean.valueOf(updateOther));
    }
    
    String deleteOther = (String)attributes.get("deleteOther");
    if (deleteOther != null) {
      r.setDeleteOther(Boolean.valueOf(deleteOther));
    }
    
    String author = (String)attributes.get("author");
    if (author != null) {
      r.setAuthor((Member)StoreUtil.decodeObject(Member.class, author, store, new DecodeContext(entry, "author")));
    }
    
    String authorDBID = (String)attributes.get("authorDBID");
    if (authorDBID != null) {
      r.setAuthorDBID((String)StoreUtil.decodeObject(String.class, authorDBID, store, new DecodeContext(entry, "authorDBID")));
    }
    
    String opAuthor = (String)attributes.get("opAuthor");
    if (opAuthor != null) {
      r.setOpAuthor((Member)StoreUtil.decodeObject(Member.class, opAuthor, store, new DecodeContext(entry, "opAuthor")));
    }
    
    String opDelegate = (String)attributes.get("opDelegate");
    if (opDelegate != null) {
      r.setOpDelegate((Member)StoreUtil.decodeObject(Member.class, opDelegate, store, new DecodeContext(entry, "opDelegate")));
    }
    
    String extension = (String)attributes.get("extension");
    if (extension != null) {
      r.setExtension((DataExtension)StoreUtil.decodeObject(DataExtension.class, extension, store, new DecodeContext(entry, "extension")));
    }
    
    String importMap = (String)attributes.get("importMap");
    if (importMap != null) {
      r.setImportMap((HashMap)StoreUtil.decodeObject(HashMap.class, importMap, store, new DecodeContext(entry, "importMap")));
    }
    
    String extraDataMap = (String)attributes.get("extraDataMap");
    if (extraDataMap != null) {
      r.setExtraDataMap((HashMap)StoreUtil.decodeObject(HashMap.class, extraDataMap, store, new DecodeContext(entry, "extraDataMap")));
    }
    
    String cdate = (String)attributes.get("cdate");
    if (cdate != null) {
      r.setCdate((Date)StoreUtil.decodeObject(Date.class, cdate, store, new DecodeContext(entry, "cdate")));
    }
    
    String mdate = (String)attributes.get("mdate");
    if (mdate != null) {
      r.setMdate((Date)StoreUtil.decodeObject(Date.class, mdate, store, new DecodeContext(entry, "mdate")));
    }
  }

  /**
   * Every key is put on each call, even when the getter returns null, and what encodeObject yields
   * for null is left to StoreUtil. The key names must match those read in setAttributes, or a
   * saved value will not come back.
   */
  public Map<String, String> getAttributes(Storable s, Store store) {
    CategoryRight r = (CategoryRight)s;
    Map<String, String> map = new HashMap<String, String>();
    
    map.put("roots", StoreUtil.encodeObject(r.getRoots(), store));
    // The mode is written as a plain decimal string, for example "2" for GROUP_ONLY, which the
    // Integer.valueOf parse on read turns back into the same value.
    map.put("mode", String.valueOf(r.getMode()));
    map.put("publish", String.valueOf(r.getPublish()));
    map.put("updateOther", String.valueOf(r.getUpdateOther()));
    map.put("deleteOther", String.valueOf(r.getDeleteOther()));
    map.put("author", StoreUtil.encodeObject(r.getAuthor(), store));
    map.put("authorDBID", StoreUtil.encodeObject(r.getAuthorDBID(), store));
    map.put("opAuthor", StoreUtil.encodeObject(r.getOpAuthor(), store));
    map.put("opDelegate", StoreUtil.encodeObject(r.getOpDelegate(), store));
    map.put("extension", StoreUtil.encodeObject(r.getExtension(), store));
    map.put("importMap", StoreUtil.encodeObject(r.getImportMap(), store));
    map.put("extraDataMap", StoreUtil.encodeObject(r.getExtraDataMap(), store));
    map.put("cdate", StoreUtil.encodeObject(r.getCdate(), store));
    map.put("mdate", StoreUtil.encodeObject(r.getMdate(), store));

    return map;
  }
}
