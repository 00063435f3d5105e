/*
 * Converts a Category to and from the string attribute map held in a StorableLogEntry.
 * getAttributes writes one key per field: objects, collections and arrays go through
 * StoreUtil.encodeObject with the store, while booleans and integers go through String.valueOf.
 * setAttributes reads the same keys back, decodes each object value to the class named in its
 * call, and tags it with a DecodeContext naming the entry and key. A key missing from the map
 * leaves its field unchanged, so an entry can carry only part of a category.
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
import java.util.TreeSet;

public class Category_HANDLER implements StorableHandler {

  @SuppressWarnings("unchecked")
  public void setAttributes(Storable s, StorableLogEntry entry, Store store) {
    Category c = (Category)s;
    // The raw map's values are cast to String one by one below, so each stored value must be a
    // String.
    Map attributes = entry.getAttributes();

    String name = (String)attributes.get("name");
    if (name != null) {
      // Each field follows one pattern: fetch the raw string, skip it when null, decode it to the
      // target class, then call the setter.
      c.setName((String)StoreUtil.decodeObject(String.class, name, store, new DecodeContext(entry, "name")));
    }

    String nameML = (String)attributes.get("nameML");
    if (nameML != null) {
      // The ML maps (nameML, descriptionML, iconML, imageML) are each decoded as one HashMap and
      // handed whole to their setter.
      c.setNameML((HashMap)StoreUtil.decodeObject(HashMap.class, nameML, store, new DecodeContext(entry, "nameML")));
    }

    String parent = (String)attributes.get("parent");
    if (parent != null) {
      c.setParent((Category)StoreUtil.decodeObject(Category.class, parent, store, new DecodeContext(entry, "parent")));
    }

    String description = (String)attributes.get("description");
    if (description != null) {
      c.setDescription((String)StoreUtil.decodeObject(String.class, description, store, new DecodeContext(entry, "description")));
    }

    String descriptionML = (String)attributes.get("descriptionML");
    if (descriptionML != null) {
      c.setDescriptionML((HashMap)StoreUtil.decodeObject(HashMap.class, descriptionML, store, new DecodeContext(entry, "descriptionML")));
    }

    String synonyms = (String)attributes.get("synonyms");
    if (synonyms != null) {
      // synonyms is decoded as a String array, unlike the ML fields, and the class passed to
      // decodeObject must agree with the cast, or the cast throws ClassCastException.
      c.setSynonyms((String[])StoreUtil.decodeObject(String[].class, synonyms, store, new DecodeContext(entry, "synonyms")));
    }

    String isSelectable = (String)attributes.get("isSelectable");
    if (isSelectable != null) {
      // Boolean.valueOf gives true only for "true" in any letter case; any other text clears the
      // flag.
      c.setSelectable(Boolean.valueOf(isSelectable));
    }
    
    String order = (String)attributes.get("order");
    if (order != null) {
      // Text that does not parse, such as "x1", is ignored and the previous order kept;
      // Integer.valueOf accepts a sign, so "-3" is stored.
      try {
        c.setOrder(Integer.valueOf(order));
      } catch (NumberFormatException nfe) {
        // Ignore
      }

    }

    String childrenOrder = (String)attributes.get("childrenOrder");
    if (childrenOrder != null) {
      try {
        // Same rule as order: a bad number leaves childrenOrder unchanged.
        c.setChildrenOrder(Integer.valueOf(childrenOrder));
      } catch (NumberFormatException nfe) {
        // Ignore
      }
    }

    String icon = (String)attributes.get("icon");
    if (icon != null) {
      c.setIcon((String)StoreUtil.decodeObject(String.class, icon, store, new DecodeContext(entry, "icon")));
    }

    String iconML = (String)attributes.get("iconML");
    if (iconML != null) {
      c.setIconML((HashMap)StoreUtil.decodeObject(HashMap.class, iconML, store, new DecodeContext(entry, "iconML")));
    }

    String image = (String)attributes.get("image");
    if (image != null) {
      c.setImage((String)StoreUtil.decodeObject(String.class, image, store, new DecodeContext(entry, "image")));
    }

    String imageML = (String)attributes.get("imageML");
    if (imageML != null) {
      c.setImageML((HashMap)StoreUtil.decodeObject(HashMap.class, imageML, store, new DecodeContext(entry, "imageML")));
    }

    String color = (String)attributes.get("color");
    if (color != null) {
      c.setColor((String)StoreUtil.decodeObject(String.class, color, store, new DecodeContext(entry, "color")));
    }

    String newTab = (String)attributes.get("newTab");
    if (newTab != null) {
      // newTab follows the same boolean rule as isSelectable.
      c.setNewTab(Boolean.valueOf(newTab));
    }

    String friendlyURLSet = (String)attributes.get("friendlyURLSet");
    if (friendlyURLSet != null) {
      // Three sets are decoded as TreeSet and four as HashSet; changing the class for one of them
      // means changing its decode call and its cast together.
      c.setFriendlyURLSet((TreeSet)StoreUtil.decodeObject(TreeSet.class, friendlyURLSet, store, new DecodeContext(entry, "friendlyURLSet")));
    }

    String authorizedMemberSet = (String)attributes.get("authorizedMemberSet");
    if (authorizedMemberSet != null) {
      c.setAuthorizedMemberSet((TreeSet)StoreUtil.decodeObject(TreeSet.class, authorizedMemberSet, store, new DecodeContext(entry, "authorizedMemberSet")));
    }

    String authorizedGroupSet = (String)attributes.get("authorizedGroupSet");
    if (authorizedGroupSet != null) {
      c.setAuthorizedGroupSet((TreeSet)StoreUtil.decodeObject(TreeSet.class, authorizedGroupSet, store, new DecodeContext(entry, "authorizedGroupSet")));
    }

    String useMemberSet = (String)attributes.get("useMemberSet");
    if (useMemberSet != null) {
      // Restoring useMemberSet and the other use and manager sets here does not update
      // CategoryUseRightsIndexManager or CategoryManageRightsIndexManager; this handler calls
      // neither.
      c.setUseMemberSet((HashSet)StoreUtil.decodeObject(HashSet.class, useMemberSet, store, new DecodeContext(entry, "useMemberSet")));
    }

    String useGroupSet = (String)attributes.get("useGroupSet");
    if (useGroupSet != null) {
      c.setUseGroupSet((HashSet)StoreUtil.decodeObject(HashSet.class, useGroupSet, store, new DecodeContext(entry, "useGroupSet")));
    }

    String managerMemberSet = (String)attributes.get("managerMemberSet");
    if (managerMemberSet != null) {
      c.setManagerMemberSet((HashSet)StoreUtil.decodeObject(HashSet.class, managerMemberSet, store, new DecodeContext(entry, "managerMemberSet")));
    }

    String managerGroupSet = (String)attributes.get("managerGroupSet");
    if (managerGroupSet != null) {
      c.setManagerGroupSet((HashSet)StoreUtil.decodeObject(HashSet.class, managerGroupSet, store, new DecodeContext(entry, "managerGroupSet")));
    }

    String author = (String)attributes.get("author");
    if (author != null) {
      c.setAuthor((Member)StoreUtil.decodeObject(Member.class, author, store, new DecodeContext(entry, "author")));
    }

    String authorDBID = (String)attributes.get("authorDBID");
    if (authorDBID != null) {
      // authorDBID is read apart from author, so one entry can set both.
      c.setAuthorDBID((String)StoreUtil.decodeObject(String.class, authorDBID, store, new DecodeContext(entry, "authorDBID")));
    }

    String opAuthor = (String)attributes.get("opAuthor");
    if (opAuthor != null) {
      c.setOpAuthor((Member)StoreUtil.decodeObject(Member.class, opAuthor, store, new DecodeContext(entry, "opAuthor")));
    }

    String opDelegate = (String)attributes.get("opDelegate");
    if (opDelegate != null) {
      c.setOpDelegate((Member)StoreUtil.decodeObject(Member.class, opDelegate, store, new DecodeContext(entry, "opDelegate")));
    }

    String extension = (String)attributes.get("extension");
    if (extension != null) {
      c.setExtension((DataExtension)StoreUtil.decodeObject(DataExtension.class, extension, store, new DecodeContext(entry, "extension")));
    }

    String importMap = (String)attributes.get("importMap");
    if (importMap != null) {
      c.setImportMap((HashMap)StoreUtil.decodeObject(HashMap.class, importMap, store, new DecodeContext(entry, "importMap")));
    }

    String extraDataMap = (String)attributes.get("extraDataMap");
    if (extraDataMap != null) {
      c.setExtraDataMap((HashMap)StoreUtil.decodeObject(HashMap.class, extraDataMap, store, new DecodeContext(entry, "extraDataMap")));
    }

    String cdate = (String)attributes.get("cdate");
    if (cdate != null) {
      c.setCdate((Date)StoreUtil.decodeObject(Date.class, cdate, store, new DecodeContext(entry, "cdate")));
    }

    String mdate = (String)attributes.get("mdate");
    if (mdate != null) {
      // cdate and mdate are decoded as Date objects by StoreUtil rather than parsed here, so their
      // text form is fixed by StoreUtil.
      c.setMdate((Date)StoreUtil.decodeObject(Date.class, mdate, store, new DecodeContext(entry, "mdate")));
    }
  }

  /**
   * Puts every key on each call, including fields that are null, whose encoding is left to
   * StoreUtil. Each key string must match the one read in setAttributes; for example, isSelectable
   * is written from isSelectable() and read back under the same key with Boolean.valueOf.
   */
  public Map<String, String> getAttributes(Storable s, Store store) {
    Category c = (Category)s;
    Map<String, String> map = new HashMap<String, String>();

    map.put("name", StoreUtil.encodeObject(c.getName(), store));
    map.put("nameML", StoreUtil.encodeObject(c.getNameML(), store));

    map.put("parent", StoreUtil.encodeObject(c.getParent(), store));
    map.put("description", StoreUtil.encodeObject(c.getDescription(), store));
    map.put("descriptionML", StoreUtil.encodeObject(c.getDescriptionML(), store));
    map.put("synonyms", StoreUtil.encodeObject(c.getSynonyms(), store));
    // Primitive fields are written with String.valueOf: order 5 becomes "5" and false becomes
    // "false", and the parsers in setAttributes read these back to the same values.
    map.put("isSelectable", String.valueOf(c.isSelectable()));
    map.put("order", String.valueOf(c.getOrder()));
    map.put("childrenOrder", String.valueOf(c.getChildrenOrder()));
    map.put("icon", StoreUtil.encodeObject(c.getIcon(), store));
    map.put("iconML", StoreUtil.encodeObject(c.getIconML(), store));
    map.put("image", StoreUtil.encodeObject(c.getImage(), store));
    map.put("imageML", StoreUtil.encodeObject(c.getImageML(), store));
    map.put("color", StoreUtil.encodeObject(c.getColor(), store));
    map.put("newTab", String.valueOf(c.getNewTab()));
    map.put("friendlyURLSet", StoreUtil.encodeObject(c.getFriendlyURLSet(), store));
    map.put("authorizedMemberSet", StoreUtil.encodeObject(c.getAuthorizedMemberSet(), store));
    map.put("authorizedGroupSet", StoreUtil.encodeObject(c.getAuthorizedGroupSet(), store));
    map.put("useMemberSet", StoreUtil.encodeObject(c.getUseMemberSet(), store));
    map.put("useGroupSet", StoreUtil.encodeObject(c.getUseGroupSet(), store));
    map.put("managerMemberSet", StoreUtil.encodeObject(c.getManagerMemberSet(), store));
    map.put("managerGroupSet", StoreUtil.encodeObject(c.getManagerGroupSet(), store));
    map.put("author", StoreUtil.encodeObject(c.getAuthor(), store));
    map.put("authorDBID", StoreUtil.encodeObject(c.getAuthorDBID(), store));
    map.put("opAuthor", StoreUtil.encodeObject(c.getOpAuthor(), store));
    map.put("opDelegate", StoreUtil.encodeObject(c.getOpDelegate(), store));
    map.put("extension", StoreUtil.encodeObject(c.getExtension(), store));
    map.put("importMap", StoreUtil.encodeObject(c.getImportMap(), store));
    map.put("extraDataMap", StoreUtil.encodeObject(c.getExtraDataMap(), store));
    map.put("cdate", StoreUtil.encodeObject(c.getCdate(), store));
    map.put("mdate", StoreUtil.encodeObject(c.getMdate(), store));

    return map;
  }
}
