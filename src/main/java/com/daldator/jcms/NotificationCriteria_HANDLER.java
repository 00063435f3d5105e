/*
 * Converts a NotificationCriteria to and from a flat map of string attributes kept in a store log
 * entry. getAttributes writes twelve fields under fixed keys: the two integer fields as decimal
 * text, the rest through StoreUtil.encodeObject. setAttributes reads the same keys back. It parses
 * the integers and decodes the other values with StoreUtil.decodeObject against the given Store.
 * The key names must match in both methods, or a field written by one is never restored by the
 * other.
 */
package com.daldator.jcms;

import com.daldator.jstore.DecodeContext;
import com.daldator.jstore.Storable;
import com.daldator.jstore.StorableHandler;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.jstore.Store;
import com.daldator.jstore.StoreUtil;

import java.util.HashMap;
import java.util.Map;

/** Handler for class NotificationCriteria */
public class NotificationCriteria_HANDLER implements StorableHandler {

  /**
   * Only keys present in the entry overwrite a field, so an entry missing a key leaves that
   * field's current value on the object.
   */
  public void setAttributes(Storable theStorable, StorableLogEntry theEntry, Store store) {
    // The cast requires the storable to be a NotificationCriteria, otherwise a ClassCastException
    // is thrown before any field changes.
    NotificationCriteria cRef = (NotificationCriteria)theStorable;
    // Every value read from this map is cast to String, so a non-String value would fail with a
    // ClassCastException at its lookup.
    final Map logMap = (Map)theEntry.getAttributes();
    
    String mutationTypeStr = (String)logMap.get("mutationType"); 
    if (mutationTypeStr != null) {
      try {
        // For example "3" gives 3, while "abc" throws NumberFormatException, which is caught so
        // mutationType keeps its previous value and the remaining keys are still read.
        Integer val = Integer.valueOf(mutationTypeStr);
        cRef.setMutationType(val);
      } catch (NumberFormatException e) {
        // Do nothing
      }
    }
    String periodTypeStr = (String)logMap.get("periodType"); 
    if (periodTypeStr != null) {
      try {
        // Same handling as mutationType: unparsable text is ignored and periodType stays
        // unchanged.
        Integer val = Integer.valueOf(periodTypeStr);
        cRef.setPeriodType(val);
      } catch (NumberFormatException e) {
        // Do nothing
      }
    }
    
    // Retrieve "query"
    String queryTmp = (String)logMap.get("query");
    if (queryTmp != null) {
      // The DecodeContext carries the log entry and the attribute name, so decoding knows which
      // entry and key it is working on.
      cRef.setQuery((String)StoreUtil.decodeObject(String.class, queryTmp, store, new DecodeContext(theEntry,"query")));
    }
    
    // Retrieve "author"
    String authorTmp = (String)logMap.get("author");
    if (authorTmp != null) {
      // The text is decoded with Member as the target class and the result is cast to Member, as
      // for opAuthor and opDelegate below.
      cRef.setAuthor((com.daldator.jcms.Member)StoreUtil.decodeObject(com.daldator.jcms.Member.class, authorTmp, store, new DecodeContext(theEntry,"author")));
    }
    
    // Retrieve "authorDBID"
    String authorDBIDTmp = (String)logMap.get("authorDBID");
    if (authorDBIDTmp != null) {
      cRef.setAuthorDBID((String)StoreUtil.decodeObject(String.class, authorDBIDTmp, store, new DecodeContext(theEntry,"authorDBID")));
    }
    
    // Retrieve "opAuthor"
    String opAuthorTmp = (String)logMap.get("opAuthor");
    if (opAuthorTmp != null) {
      cRef.setOpAuthor((com.daldator.jcms.Member)StoreUtil.decodeObject(com.daldator.jcms.Member.class, opAuthorTmp, store, new DecodeContext(theEntry,"opAuthor")));
    }
    
    // Retrieve "opDelegate"
    String opDelegateTmp = (String)logMap.get("opDelegate");
    if (opDelegateTmp != null) {
      cRef.setOpDelegate((com.daldator.jcms.Member)StoreUtil.decodeObject(com.daldator.jcms.Member.class, opDelegateTmp, store, new DecodeContext(theEntry,"opDelegate")));
    }
    
    // Retrieve "extension"
    String extensionTmp = (String)logMap.get("extension");
    if (extensionTmp != null) {
      cRef.setExtension((com.daldator.jcms.DataExtension)StoreUtil.decodeObject(com.daldator.jcms.DataExtension.class, extensionTmp, store, new DecodeContext(theEntry,"extension")));
    }
    
    // Retrieve "importMap"
    String importMapTmp = (String)logMap.get("importMap");
    if (importMapTmp != null) {
      // Decoded with HashMap as the target class; the setter receives the raw HashMap returned by
      // the decoder.
      cRef.setImportMap((java.util.HashMap)StoreUtil.decodeObject(java.util.HashMap.class, importMapTmp, store, new DecodeContext(theEntry,"importMap")));
    }
    
    // Retrieve "extraDataMap"
    String extraDataMapTmp = (String)logMap.get("extraDataMap");
    if (extraDataMapTmp != null) {
      cRef.setExtraDataMap((java.util.HashMap)StoreUtil.decodeObject(java.util.HashMap.class, extraDataMapTmp, store, new DecodeContext(theEntry,"extraDataMap")));
    }
    
    // Retrieve "cdate"
    String cdateTmp = (String)logMap.get("cdate");
    if (cdateTmp != null) {
      // Dates go through the same decoder with java.util.Date as the target class, so their text
      // format is whatever StoreUtil.encodeObject produced in getAttributes.
      cRef.setCdate((java.util.Date)StoreUtil.decodeObject(java.util.Date.class, cdateTmp, store, new DecodeContext(theEntry,"cdate")));
    }
    
    // Retrieve "mdate"
    String mdateTmp = (String)logMap.get("mdate");
    if (mdateTmp != null) {
      cRef.setMdate((java.util.Date)StoreUtil.decodeObject(java.util.Date.class, mdateTmp, store, new DecodeContext(theEntry,"mdate")));
    }
    
  }
  
  /**
   * Unlike setAttributes, every key is written on each call, whatever the field's value.
   */
  public Map<String,String> getAttributes(Storable theStorable, Store store) {
    NotificationCriteria cRef = (NotificationCriteria)theStorable;
    // A new map is built on each call, so callers may change it without touching this handler or
    // the criteria.
    Map<String,String> logMap = new HashMap<String,String>();
    
    // Store "mutationType"
    logMap.put("mutationType", String.valueOf(cRef.getMutationType()));
    
    // Store "periodType"
    logMap.put("periodType", String.valueOf(cRef.getPeriodType()));
    
    // Store "query"
    logMap.put("query", StoreUtil.encodeObject(cRef.getQuery(), store));
    
    // Store "author"
    logMap.put("author", StoreUtil.encodeObject(cRef.getAuthor(), store));
    
    // Store "authorDBID"
    logMap.put("authorDBID", StoreUtil.encodeObject(cRef.getAuthorDBID(), store));
    
    // Store "opAuthor"
    logMap.put("opAuthor", StoreUtil.encodeObject(cRef.getOpAuthor(), store));
    
    // Store "opDelegate"
    logMap.put("opDelegate", StoreUtil.encodeObject(cRef.getOpDelegate(), store));
    
    // Store "extension"
    logMap.put("extension", StoreUtil.encodeObject(cRef.getExtension(), store));
    
    // Store "importMap"
    logMap.put("importMap", StoreUtil.encodeObject(cRef.getImportMap(), store));
    
    // Store "extraDataMap"
    logMap.put("extraDataMap", StoreUtil.encodeObject(cRef.getExtraDataMap(), store));
    
    // Store "cdate"
    logMap.put("cdate", StoreUtil.encodeObject(cRef.getCdate(), store));
    
    // Store "mdate"
    logMap.put("mdate", StoreUtil.encodeObject(cRef.getMdate(), store));
    

    // The map holds exactly the twelve keys that setAttributes looks up.
    return logMap;
  }
  
}
