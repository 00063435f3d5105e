/*
 * Maps a Workspace to and from the flat string attribute map a Store keeps for it. getAttributes
 * turns each field into a string: primitives and booleans with String.valueOf, and objects,
 * collections, dates and references to other stored objects with StoreUtil.encodeObject.
 * setAttributes reverses this for one log entry, reading the same keys and applying each through
 * the Workspace setter. The two methods share only the key names and their encodings, so a field
 * added, renamed or re-typed on one side must change on the other, or it silently stops
 * round-tripping.
 */
package com.daldator.jcms.workspace;

import com.daldator.jstore.DecodeContext;
import com.daldator.jstore.Storable;
import com.daldator.jstore.StorableHandler;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.jstore.Store;
import com.daldator.jstore.StoreUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Created with no state, so one instance can serve any number of Workspace objects.
 */
public class Workspace_HANDLER implements StorableHandler {

  public Workspace_HANDLER() {}
  
  @Override  
  @SuppressWarnings("unchecked")
  public void setAttributes(Storable o, StorableLogEntry entry, Store store) {
    // The store is expected to pass only Workspace instances here; any other Storable fails this
    // cast with ClassCastException.
    Workspace obj = (Workspace) o;

    // Raw map whose values are read as Strings; a non-String value under any key below would throw
    // ClassCastException.
    Map        attributes = entry.getAttributes();
    String     value      = null;
    
    // Assigning inside the test keeps one reused local and skips the setter whenever the key is
    // missing.
    if ((value = (String) attributes.get("title")) != null) {
      // The DecodeContext pairs the entry with the attribute name, so StoreUtil knows which
      // attribute of which entry it is decoding.
      obj.setTitle((java.lang.String) StoreUtil.decodeObject(java.lang.String.class,value, store, new DecodeContext(entry, "title")));
    }
    
    if ((value = (String) attributes.get("titleML")) != null) {
      obj.setTitleML((java.util.HashMap<String, java.lang.String>) StoreUtil.decodeObject(java.util.HashMap.class,value, store, new DecodeContext(entry, "titleML")));
    }
    
    // Plain integer text written by getAttributes; for example "12" sets order to 12, while "12a"
    // throws NumberFormatException, which is swallowed so order keeps its previous value.
    if ((value = (String) attributes.get("order")) != null) {
      try {
        obj.setOrder(Integer.valueOf(value));
      } catch(NumberFormatException e) {
        // Ignore
      }
    }
    
    if ((value = (String) attributes.get("administrators")) != null) {
      obj.setAdministrators((java.util.ArrayList<com.daldator.jcms.Member>) StoreUtil.decodeObject(java.util.ArrayList.class,value, store, new DecodeContext(entry, "administrators")));
    }
    
    // Decoded separately from administrators, so the member list and the list of their ids are
    // restored independently and can disagree if only one key is present.
    if ((value = (String) attributes.get("administratorsDBID")) != null) {
      obj.setAdministratorsDBID((java.util.ArrayList<java.lang.String>) StoreUtil.decodeObject(java.util.ArrayList.class,value, store, new DecodeContext(entry, "administratorsDBID")));
    }
    
    // Maps keyed by Class are rebuilt by StoreUtil from its own encoding; the cast trusts that the
    // stored map has these key and value types.
    if ((value = (String) attributes.get("typeMap")) != null) {
      obj.setTypeMap((java.util.HashMap<java.lang.Class<?>, java.lang.Object>) StoreUtil.decodeObject(java.util.HashMap.class,value, store, new DecodeContext(entry, "typeMap")));
    }
    
    if ((value = (String) attributes.get("wfByInstanceMap")) != null) {
      obj.setWfByInstanceMap((java.util.HashMap<java.lang.Class<?>, java.lang.Boolean>) StoreUtil.decodeObject(java.util.HashMap.class,value, store, new DecodeContext(entry, "wfByInstanceMap")));
    }
    
    if ((value = (String) attributes.get("instanceWorkflowIdMap")) != null) {
      obj.setInstanceWorkflowIdMap((java.util.HashMap<java.lang.Class<?>, java.util.Set<java.lang.String>>) StoreUtil.decodeObject(java.util.HashMap.class,value, store, new DecodeContext(entry, "instanceWorkflowIdMap")));
    }
    
    if ((value = (String) attributes.get("instanceWorkflowGroupMap")) != null) {
      obj.setInstanceWorkflowGroupMap((java.util.HashMap<java.lang.Class<?>, java.util.Set<java.lang.String>>) StoreUtil.decodeObject(java.util.HashMap.class,value, store, new DecodeContext(entry, "instanceWorkflowGroupMap")));
    }
    
    if ((value = (String) attributes.get("roleMap")) != null) {
      obj.setRoleMap((java.util.HashMap<java.lang.String, com.daldator.jcms.workspace.WKRole>) StoreUtil.decodeObject(java.util.HashMap.class,value, store, new DecodeContext(entry, "roleMap")));
    }
    
    if ((value = (String) attributes.get("catSet")) != null) {
      obj.setCatSet((java.util.HashSet<com.daldator.jcms.Category>) StoreUtil.decodeObject(java.util.HashSet.class,value, store, new DecodeContext(entry, "catSet")));
    }
    
    // Boolean.valueOf yields true only for "true" in any letter case, so "TRUE" gives true and
    // "yes" or "1" give false rather than failing.
    if ((value = (String) attributes.get("isModel")) != null) {
      obj.setModel(Boolean.valueOf(value));
    }
    
    if ((value = (String) attributes.get("isClosed")) != null) {
      obj.setClosed(Boolean.valueOf(value));
    }
    
    if ((value = (String) attributes.get("language")) != null) {
      obj.setLanguage((java.lang.String) StoreUtil.decodeObject(java.lang.String.class,value, store, new DecodeContext(entry, "language")));
    }
    
    if ((value = (String) attributes.get("tagRoot")) != null) {
      obj.setTagRoot((com.daldator.jcms.Category) StoreUtil.decodeObject(com.daldator.jcms.Category.class,value, store, new DecodeContext(entry, "tagRoot")));
    }
    
    // The parent is another Workspace, decoded through the store passed in, so it can be resolved
    // as a reference to a stored object.
    if ((value = (String) attributes.get("parent")) != null) {
      obj.setParent((com.daldator.jcms.workspace.Workspace) StoreUtil.decodeObject(com.daldator.jcms.workspace.Workspace.class,value, store, new DecodeContext(entry, "parent")));
    }
    
    if ((value = (String) attributes.get("defaultGroup")) != null) {
      obj.setDefaultGroup((com.daldator.jcms.Group) StoreUtil.decodeObject(com.daldator.jcms.Group.class,value, store, new DecodeContext(entry, "defaultGroup")));
    }
    
    if ((value = (String) attributes.get("mainPortal")) != null) {
      obj.setMainPortal((com.daldator.jcms.portlet.PortalInterface) StoreUtil.decodeObject(com.daldator.jcms.portlet.PortalInterface.class,value, store, new DecodeContext(entry, "mainPortal")));
    }
    
    if ((value = (String) attributes.get("isIncomingMailEnabled")) != null) {
      obj.setIncomingMailEnabled(Boolean.valueOf(value));
    }
    
    if ((value = (String) attributes.get("incomingMailLocalPart")) != null) {
      obj.setIncomingMailLocalPart((java.lang.String) StoreUtil.decodeObject(java.lang.String.class,value, store, new DecodeContext(entry, "incomingMailLocalPart")));
    }
    
    // Parsed as an int, so text outside the int range, such as "3000000000", throws and is
    // ignored, leaving the old threshold.
    if ((value = (String) attributes.get("alertThreshold")) != null) {
      try {
        obj.setAlertThreshold(Integer.valueOf(value));
      } catch(NumberFormatException e) {
        // Ignore
      }
    }
    
    // Parsed with Long.valueOf, so a value such as "5000000000", which would overflow an int, is
    // accepted here.
    if ((value = (String) attributes.get("quota")) != null) {
      try {
        obj.setQuota(Long.valueOf(value));
      } catch(NumberFormatException e) {
        // Ignore
      }
    }
    
    if ((value = (String) attributes.get("useDefaultQuota")) != null) {
      obj.setUseDefaultQuota(Boolean.valueOf(value));
    }
    
    if ((value = (String) attributes.get("author")) != null) {
      obj.setAuthor((com.daldator.jcms.Member) StoreUtil.decodeObject(com.daldator.jcms.Member.class,value, store, new DecodeContext(entry, "author")));
    }
    
    if ((value = (String) attributes.get("authorDBID")) != null) {
      obj.setAuthorDBID((java.lang.String) StoreUtil.decodeObject(java.lang.String.class,value, store, new DecodeContext(entry, "authorDBID")));
    }
    
    if ((value = (String) attributes.get("opAuthor")) != null) {
      obj.setOpAuthor((com.daldator.jcms.Member) StoreUtil.decodeObject(com.daldator.jcms.Member.class,value, store, new DecodeContext(entry, "opAuthor")));
    }
    
    if ((value = (String) attributes.get("opDelegate")) != null) {
      obj.setOpDelegate((com.daldator.jcms.Member) StoreUtil.decodeObject(com.daldator.jcms.Member.class,value, store, new DecodeContext(entry, "opDelegate")));
    }
    
    if ((value = (String) attributes.get("extension")) != null) {
      obj.setExtension((com.daldator.jcms.DataExtension) StoreUtil.decodeObject(com.daldator.jcms.DataExtension.class,value, store, new DecodeContext(entry, "extension")));
    }
    
    if ((value = (String) attributes.get("importMap")) != null) {
      obj.setImportMap((java.util.HashMap<java.lang.String, java.lang.Object>) StoreUtil.decodeObject(java.util.HashMap.class,value, store, new DecodeContext(entry, "importMap")));
    }
    
    if ((value = (String) attributes.get("extraDataMap")) != null) {
      obj.setExtraDataMap((java.util.HashMap<java.lang.String, java.lang.String>) StoreUtil.decodeObject(java.util.HashMap.class,value, store, new DecodeContext(entry, "extraDataMap")));
    }
    
    // Dates go through StoreUtil rather than a plain parse, matching the encodeObject call that
    // writes them in getAttributes.
    if ((value = (String) attributes.get("cdate")) != null) {
      obj.setCdate((java.util.Date) StoreUtil.decodeObject(java.util.Date.class,value, store, new DecodeContext(entry, "cdate")));
    }
    
    if ((value = (String) attributes.get("mdate")) != null) {
      obj.setMdate((java.util.Date) StoreUtil.decodeObject(java.util.Date.class,value, store, new DecodeContext(entry, "mdate")));
    }
    
  }
  
  @Override
  public Map<String, String> getAttributes(Storable o, Store store) {
    Workspace obj = (Workspace) o;
    
    // A new HashMap, so the caller owns the result and key order is not significant.
    Map<String, String> map = new HashMap<String, String>();
    
    map.put("title", StoreUtil.encodeObject(obj.getTitle(), store));
    map.put("titleML", StoreUtil.encodeObject(obj.getTitleML(), store));
    // String.valueOf on the int writes decimal text, for example 12 becomes "12", which
    // Integer.valueOf reads back unchanged.
    map.put("order", String.valueOf(obj.getOrder()));
    map.put("administrators", StoreUtil.encodeObject(obj.getAdministrators(), store));
    map.put("administratorsDBID", StoreUtil.encodeObject(obj.getAdministratorsDBID(), store));
    map.put("typeMap", StoreUtil.encodeObject(obj.getTypeMap(), store));
    map.put("wfByInstanceMap", StoreUtil.encodeObject(obj.getWfByInstanceMap(), store));
    map.put("instanceWorkflowIdMap", StoreUtil.encodeObject(obj.getInstanceWorkflowIdMap(), store));
    map.put("instanceWorkflowGroupMap", StoreUtil.encodeObject(obj.getInstanceWorkflowGroupMap(), store));
    map.put("roleMap", StoreUtil.encodeObject(obj.getRoleMap(), store));
    map.put("catSet", StoreUtil.encodeObject(obj.getCatSet(), store));
    // Written as "true" or "false", the only spellings Boolean.valueOf maps back to the same
    // value.
    map.put("isModel", String.valueOf(obj.isModel()));
    map.put("isClosed", String.valueOf(obj.isClosed()));
    map.put("language", StoreUtil.encodeObject(obj.getLanguage(), store));
    map.put("tagRoot", StoreUtil.encodeObject(obj.getTagRoot(), store));
    map.put("parent", StoreUtil.encodeObject(obj.getParent(), store));
    map.put("defaultGroup", StoreUtil.encodeObject(obj.getDefaultGroup(), store));
    map.put("mainPortal", StoreUtil.encodeObject(obj.getMainPortal(), store));
    map.put("isIncomingMailEnabled", String.valueOf(obj.isIncomingMailEnabled()));
    map.put("incomingMailLocalPart", StoreUtil.encodeObject(obj.getIncomingMailLocalPart(), store));
    map.put("alertThreshold", String.valueOf(obj.getAlertThreshold()));
    // Quota uses the same plain decimal text, parsed back with Long.valueOf on reading.
    map.put("quota", String.valueOf(obj.getQuota()));
    map.put("useDefaultQuota", String.valueOf(obj.getUseDefaultQuota()));
    // The author is stored both as an encoded Member and, on the next line, as its own id string;
    // each is restored independently when read.
    map.put("author", StoreUtil.encodeObject(obj.getAuthor(), store));
    map.put("authorDBID", StoreUtil.encodeObject(obj.getAuthorDBID(), store));
    map.put("opAuthor", StoreUtil.encodeObject(obj.getOpAuthor(), store));
    map.put("opDelegate", StoreUtil.encodeObject(obj.getOpDelegate(), store));
    map.put("extension", StoreUtil.encodeObject(obj.getExtension(), store));
    map.put("importMap", StoreUtil.encodeObject(obj.getImportMap(), store));
    map.put("extraDataMap", StoreUtil.encodeObject(obj.getExtraDataMap(), store));
    map.put("cdate", StoreUtil.encodeObject(obj.getCdate(), store));
    map.put("mdate", StoreUtil.encodeObject(obj.getMdate(), store));
    
    // Every key is always present in the result, even for fields the Workspace never set.
    return map;
  }

}
