/*
 * Converts a FileDocument to and from a flat map of string attributes for the store. setAttributes
 * takes the map carried by a StorableLogEntry and, key by key, decodes each present value into the
 * field's type and calls the matching setter. getAttributes goes the other way, encoding every
 * field into a new map under the same keys. The two methods must stay in step: a key spelled
 * differently in one of them is lost on the round trip. Object-typed values go through StoreUtil
 * with the store, while int and boolean fields are written with String.valueOf and parsed back
 * directly.
 */
package com.daldator.jcms;

import com.daldator.jstore.DecodeContext;
import com.daldator.jstore.Storable;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.jstore.Store;
import com.daldator.jstore.StoreUtil;

import java.util.HashMap;
import java.util.Map;

// StorableHandler for FileDocument
public class FileDocument_HANDLER implements com.daldator.jstore.StorableHandler {

  /**
   * Fills the given object in place from the entry's attributes; the caller must pass a
   * FileDocument, or the cast below throws ClassCastException. Only keys present in the map change
   * a field, so a partial entry updates just those fields and leaves the rest as they were. Fields
   * are set in the order listed, so if one decode throws, the fields before it have already been
   * changed and the ones after it have not.
   */
  public void setAttributes(Storable obj, StorableLogEntry entry, Store store) {
    FileDocument object = (FileDocument) obj;
    // The map is raw, so each value is cast to String as it is read; a non-String value under one
    // of these keys would fail that cast.
    Map attributes = entry.getAttributes();

    // Set attribute 'description'
    String description_attr = (String) attributes.get("description");
    // A missing key, or a key mapped to null, skips the setter and keeps the current description;
    // every attribute below follows the same rule.
    if(description_attr != null) {
      // decodeObject gets the target class plus a DecodeContext naming the entry and the
      // attribute, and its result is cast to that same class, so the class passed and the setter's
      // parameter type must agree.
      object.setDescription((java.lang.String) StoreUtil.decodeObject(java.lang.String.class, description_attr, store, new DecodeContext(entry, "description")));
    }

    // Set attribute 'descriptionML'
    String descriptionML_attr = (String) attributes.get("descriptionML");
    if(descriptionML_attr != null) {
      // The multilingual description is decoded as a raw HashMap, so its key and value types are
      // whatever the decoder produces for that text.
      object.setDescriptionML((java.util.HashMap) StoreUtil.decodeObject(java.util.HashMap.class, descriptionML_attr, store, new DecodeContext(entry, "descriptionML")));
    }

    // Set attribute 'filename'
    String filename_attr = (String) attributes.get("filename");
    if(filename_attr != null) {
      // This is the value FileDocumentVersionListener compares between the old and new object to
      // decide whether a new version is recorded.
      object.setFilename((java.lang.String) StoreUtil.decodeObject(java.lang.String.class, filename_attr, store, new DecodeContext(entry, "filename")));
    }

    // Set attribute 'originalFilename'
    String originalFilename_attr = (String) attributes.get("originalFilename");
    if(originalFilename_attr != null) {
      object.setOriginalFilename((java.lang.String) StoreUtil.decodeObject(java.lang.String.class, originalFilename_attr, store, new DecodeContext(entry, "originalFilename")));
    }

    // Set attribute 'remoteUri'
    String remoteUri_attr = (String) attributes.get("remoteUri");
    if(remoteUri_attr != null) {
      object.setRemoteUri((java.lang.String) StoreUtil.decodeObject(java.lang.String.class, remoteUri_attr, store, new DecodeContext(entry, "remoteUri")));
    }

    // Set attribute 'contentType'
    String contentType_attr = (String) attributes.get("contentType");
    if(contentType_attr != null) {
      object.setContentType((java.lang.String) StoreUtil.decodeObject(java.lang.String.class, contentType_attr, store, new DecodeContext(entry, "contentType")));
    }

    // Set attribute 'uploadDate'
    String uploadDate_attr = (String) attributes.get("uploadDate");
    if(uploadDate_attr != null) {
      // Dates are decoded exactly like strings, only with Date as the target class; the text
      // format of the date is left to StoreUtil.
      object.setUploadDate((java.util.Date) StoreUtil.decodeObject(java.util.Date.class, uploadDate_attr, store, new DecodeContext(entry, "uploadDate")));
    }

    // Set attribute 'pdfUploadDate'
    String pdfUploadDate_attr = (String) attributes.get("pdfUploadDate");
    if(pdfUploadDate_attr != null) {
      object.setPdfUploadDate((java.util.Date) StoreUtil.decodeObject(java.util.Date.class, pdfUploadDate_attr, store, new DecodeContext(entry, "pdfUploadDate")));
    }

    // Set attribute 'mainLanguage'
    String mainLanguage_attr = (String) attributes.get("mainLanguage");
    if(mainLanguage_attr != null) {
      object.setMainLanguage((java.lang.String) StoreUtil.decodeObject(java.lang.String.class, mainLanguage_attr, store, new DecodeContext(entry, "mainLanguage")));
    }

    // Set attribute 'title'
    String title_attr = (String) attributes.get("title");
    if(title_attr != null) {
      object.setTitle((java.lang.String) StoreUtil.decodeObject(java.lang.String.class, title_attr, store, new DecodeContext(entry, "title")));
    }

    // Set attribute 'titleML'
    String titleML_attr = (String) attributes.get("titleML");
    if(titleML_attr != null) {
      object.setTitleML((java.util.HashMap) StoreUtil.decodeObject(java.util.HashMap.class, titleML_attr, store, new DecodeContext(entry, "titleML")));
    }

    // Set attribute 'pdate'
    String pdate_attr = (String) attributes.get("pdate");
    if(pdate_attr != null) {
      object.setPdate((java.util.Date) StoreUtil.decodeObject(java.util.Date.class, pdate_attr, store, new DecodeContext(entry, "pdate")));
    }

    // Set attribute 'edate'
    String edate_attr = (String) attributes.get("edate");
    if(edate_attr != null) {
      object.setEdate((java.util.Date) StoreUtil.decodeObject(java.util.Date.class, edate_attr, store, new DecodeContext(entry, "edate")));
    }

    // Set attribute 'sdate'
    String sdate_attr = (String) attributes.get("sdate");
    if(sdate_attr != null) {
      object.setSdate((java.util.Date) StoreUtil.decodeObject(java.util.Date.class, sdate_attr, store, new DecodeContext(entry, "sdate")));
    }

    // Set attribute 'adate'
    String adate_attr = (String) attributes.get("adate");
    if(adate_attr != null) {
      object.setAdate((java.util.Date) StoreUtil.decodeObject(java.util.Date.class, adate_attr, store, new DecodeContext(entry, "adate")));
    }

    // Set attribute 'udate'
    String udate_attr = (String) attributes.get("udate");
    if(udate_attr != null) {
      object.setUdate((java.util.Date) StoreUtil.decodeObject(java.util.Date.class, udate_attr, store, new DecodeContext(entry, "udate")));
    }

    // Set attribute 'majorVersion'
    String majorVersion_attr = (String) attributes.get("majorVersion");
    if(majorVersion_attr != null) {
      try {
        // Parsed directly rather than through StoreUtil, matching the String.valueOf encoding in
        // getAttributes: for example "3" sets major version 3.
        object.setMajorVersion(Integer.valueOf(majorVersion_attr));
      }
      catch(NumberFormatException e) {
        // Text that is not an integer, such as "abc" or an empty string, is ignored here, so the
        // current major version stays as it was.
        ;
      }
    }

    // Set attribute 'pstatus'
    String pstatus_attr = (String) attributes.get("pstatus");
    if(pstatus_attr != null) {
      try {
        // Same parsing as majorVersion: "2" sets status 2, while text that is not an integer
        // leaves the status unchanged.
        object.setPstatus(Integer.valueOf(pstatus_attr));
      }
      catch(NumberFormatException e) {
        ;
      }
    }

    // Set attribute 'mergeDate'
    String mergeDate_attr = (String) attributes.get("mergeDate");
    if(mergeDate_attr != null) {
      object.setMergeDate((java.util.Date) StoreUtil.decodeObject(java.util.Date.class, mergeDate_attr, store, new DecodeContext(entry, "mergeDate")));
    }

    // Set attribute 'mergeId'
    String mergeId_attr = (String) attributes.get("mergeId");
    if(mergeId_attr != null) {
      object.setMergeId((java.lang.String) StoreUtil.decodeObject(java.lang.String.class, mergeId_attr, store, new DecodeContext(entry, "mergeId")));
    }

    // Set attribute 'templates'
    String templates_attr = (String) attributes.get("templates");
    if(templates_attr != null) {
      // Arrays are decoded with the array class as the target, here String[].class, so the result
      // can be cast straight to the setter's array type.
      object.setTemplates((java.lang.String[]) StoreUtil.decodeObject(java.lang.String[].class, templates_attr, store, new DecodeContext(entry, "templates")));
    }

    // Set attribute 'categories'
    String categories_attr = (String) attributes.get("categories");
    if(categories_attr != null) {
      // Category references go through the same decoder with the store passed in and come back as
      // a Category array.
      object.setCategories((com.daldator.jcms.Category[]) StoreUtil.decodeObject(com.daldator.jcms.Category[].class, categories_attr, store, new DecodeContext(entry, "categories")));
    }

    // Set attribute 'authorizedMemberSet'
    String authorizedMemberSet_attr = (String) attributes.get("authorizedMemberSet");
    if(authorizedMemberSet_attr != null) {
      // Sets are decoded into the concrete collection class named in the call, TreeSet here and
      // HashSet for the DBID set below; changing a setter's parameter type means changing the
      // class passed here too.
      object.setAuthorizedMemberSet((java.util.TreeSet) StoreUtil.decodeObject(java.util.TreeSet.class, authorizedMemberSet_attr, store, new DecodeContext(entry, "authorizedMemberSet")));
    }

    // Set attribute 'authorizedMemberSetDBID'
    String authorizedMemberSetDBID_attr = (String) attributes.get("authorizedMemberSetDBID");
    if(authorizedMemberSetDBID_attr != null) {
      object.setAuthorizedMemberSetDBID((java.util.HashSet) StoreUtil.decodeObject(java.util.HashSet.class, authorizedMemberSetDBID_attr, store, new DecodeContext(entry, "authorizedMemberSetDBID")));
    }

    // Set attribute 'authorizedGroupSet'
    String authorizedGroupSet_attr = (String) attributes.get("authorizedGroupSet");
    if(authorizedGroupSet_attr != null) {
      object.setAuthorizedGroupSet((java.util.TreeSet) StoreUtil.decodeObject(java.util.TreeSet.class, authorizedGroupSet_attr, store, new DecodeContext(entry, "authorizedGroupSet")));
    }

    // Set attribute 'updateMemberSet'
    String updateMemberSet_attr = (String) attributes.get("updateMemberSet");
    if(updateMemberSet_attr != null) {
      object.setUpdateMemberSet((java.util.TreeSet) StoreUtil.decodeObject(java.util.TreeSet.class, updateMemberSet_attr, store, new DecodeContext(entry, "updateMemberSet")));
    }

    // Set attribute 'updateGroupSet'
    String updateGroupSet_attr = (String) attributes.get("updateGroupSet");
    if(updateGroupSet_attr != null) {
      object.setUpdateGroupSet((java.util.TreeSet) StoreUtil.decodeObject(java.util.TreeSet.class, updateGroupSet_attr, store, new DecodeContext(entry, "updateGroupSet")));
    }

    // Set attribute 'restrictUpdateRights'
    String restrictUpdateRights_attr = (String) attributes.get("restrictUpdateRights");
    if(restrictUpdateRights_attr != null) {
      // Boolean.valueOf gives true only for "true" in any letter case; any other text, such as
      // "yes" or "1", sets false instead of being skipped.
      object.setRestrictUpdateRights(Boolean.valueOf(restrictUpdateRights_attr).booleanValue());
    }

    // Set attribute 'mainInstance'
    String mainInstance_attr = (String) attributes.get("mainInstance");
    if(mainInstance_attr != null) {
      // A single reference to another Publication, decoded with the store and cast to Publication
      // like the other object attributes.
      object.setMainInstance((com.daldator.jcms.Publication) StoreUtil.decodeObject(com.daldator.jcms.Publication.class, mainInstance_attr, store, new DecodeContext(entry, "mainInstance")));
    }

    // Set attribute 'isTracked'
    String isTracked_attr = (String) attributes.get("isTracked");
    if(isTracked_attr != null) {
      // Stored under the key isTracked but applied through setTracked; the same rule holds, so
      // only "true" in any case yields true.
      object.setTracked(Boolean.valueOf(isTracked_attr));
    }

    // Set attribute 'readAck'
    String readAck_attr = (String) attributes.get("readAck");
    if(readAck_attr != null) {
      // Same boolean rule as restrictUpdateRights: any text other than "true" sets readAck to
      // false.
      object.setReadAck(Boolean.valueOf(readAck_attr).booleanValue());
    }

    // Set attribute 'friendlyURLSet'
    String friendlyURLSet_attr = (String) attributes.get("friendlyURLSet");
    if(friendlyURLSet_attr != null) {
      object.setFriendlyURLSet((java.util.TreeSet) StoreUtil.decodeObject(java.util.TreeSet.class, friendlyURLSet_attr, store, new DecodeContext(entry, "friendlyURLSet")));
    }

    // Set attribute 'workspace'
    String workspace_attr = (String) attributes.get("workspace");
    if(workspace_attr != null) {
      object.setWorkspace((com.daldator.jcms.workspace.Workspace) StoreUtil.decodeObject(com.daldator.jcms.workspace.Workspace.class, workspace_attr, store, new DecodeContext(entry, "workspace")));
    }

    // Set attribute 'roleMap'
    String roleMap_attr = (String) attributes.get("roleMap");
    if(roleMap_attr != null) {
      object.setRoleMap((java.util.HashMap) StoreUtil.decodeObject(java.util.HashMap.class, roleMap_attr, store, new DecodeContext(entry, "roleMap")));
    }

    // Set attribute 'workflowId'
    String workflowId_attr = (String) attributes.get("workflowId");
    if(workflowId_attr != null) {
      object.setWorkflowId((java.lang.String) StoreUtil.decodeObject(java.lang.String.class, workflowId_attr, store, new DecodeContext(entry, "workflowId")));
    }

    // Set attribute 'attachWorkspaceSet'
    String attachWorkspaceSet_attr = (String) attributes.get("attachWorkspaceSet");
    if(attachWorkspaceSet_attr != null) {
      // Decoded against the Set interface rather than a concrete class, so which Set
      // implementation comes back is up to the decoder.
      object.setAttachWorkspaceSet((java.util.Set) StoreUtil.decodeObject(java.util.Set.class, attachWorkspaceSet_attr, store, new DecodeContext(entry, "attachWorkspaceSet")));
    }

    // Set attribute 'author'
    String author_attr = (String) attributes.get("author");
    if(author_attr != null) {
      // author, opAuthor and opDelegate all decode with Member as the target, while authorDBID
      // below is kept separately as a plain string.
      object.setAuthor((com.daldator.jcms.Member) StoreUtil.decodeObject(com.daldator.jcms.Member.class, author_attr, store, new DecodeContext(entry, "author")));
    }

    // Set attribute 'authorDBID'
    String authorDBID_attr = (String) attributes.get("authorDBID");
    if(authorDBID_attr != null) {
      object.setAuthorDBID((java.lang.String) StoreUtil.decodeObject(java.lang.String.class, authorDBID_attr, store, new DecodeContext(entry, "authorDBID")));
    }

    // Set attribute 'opAuthor'
    String opAuthor_attr = (String) attributes.get("opAuthor");
    if(opAuthor_attr != null) {
      object.setOpAuthor((com.daldator.jcms.Member) StoreUtil.decodeObject(com.daldator.jcms.Member.class, opAuthor_attr, store, new DecodeContext(entry, "opAuthor")));
    }

    // Set attribute 'opDelegate'
    String opDelegate_attr = (String) attributes.get("opDelegate");
    if(opDelegate_attr != null) {
      object.setOpDelegate((com.daldator.jcms.Member) StoreUtil.decodeObject(com.daldator.jcms.Member.class, opDelegate_attr, store, new DecodeContext(entry, "opDelegate")));
    }

    // Set attribute 'extension'
    String extension_attr = (String) attributes.get("extension");
    if(extension_attr != null) {
      // The extension is decoded as a DataExtension through the same StoreUtil call used for the
      // other object attributes.
      object.setExtension((com.daldator.jcms.DataExtension) StoreUtil.decodeObject(com.daldator.jcms.DataExtension.class, extension_attr, store, new DecodeContext(entry, "extension")));
    }

    // Set attribute 'importMap'
    String importMap_attr = (String) attributes.get("importMap");
    if(importMap_attr != null) {
      object.setImportMap((java.util.HashMap) StoreUtil.decodeObject(java.util.HashMap.class, importMap_attr, store, new DecodeContext(entry, "importMap")));
    }

    // Set attribute 'extraDataMap'
    String extraDataMap_attr = (String) attributes.get("extraDataMap");
    if(extraDataMap_attr != null) {
      object.setExtraDataMap((java.util.HashMap) StoreUtil.decodeObject(java.util.HashMap.class, extraDataMap_attr, store, new DecodeContext(entry, "extraDataMap")));
    }

    // Set attribute 'cdate'
    String cdate_attr = (String) attributes.get("cdate");
    if(cdate_attr != null) {
      object.setCdate((java.util.Date) StoreUtil.decodeObject(java.util.Date.class, cdate_attr, store, new DecodeContext(entry, "cdate")));
    }

    // Set attribute 'mdate'
    String mdate_attr = (String) attributes.get("mdate");
    if(mdate_attr != null) {
      // mdate is the last field set, so it is also the first to be left untouched if any earlier
      // decode throws.
      object.setMdate((java.util.Date) StoreUtil.decodeObject(java.util.Date.class, mdate_attr, store, new DecodeContext(entry, "mdate")));
    }
  }

  /**
   * Builds the map that setAttributes reads back, one entry per field under the same keys. Object
   * fields are encoded by StoreUtil with the store; int and boolean fields use String.valueOf, so
   * majorVersion 3 becomes "3" and readAck false becomes "false", both of which the parsing in
   * setAttributes turns back into the same values.
   */
  public Map<String, String> getAttributes(Storable obj, Store store) {
    FileDocument object = (FileDocument) obj;
    // A new HashMap on each call, so callers may change the returned map without affecting the
    // object or later calls.
    Map<String, String> attributes = new HashMap<String, String>();

    // Get attribute 'description'
    attributes.put("description", StoreUtil.encodeObject(object.getDescription(), store));

    // Get attribute 'descriptionML'
    attributes.put("descriptionML", StoreUtil.encodeObject(object.getDescriptionML(), store));

    // Get attribute 'filename'
    attributes.put("filename", StoreUtil.encodeObject(object.getFilename(), store));

    // Get attribute 'originalFilename'
    attributes.put("originalFilename", StoreUtil.encodeObject(object.getOriginalFilename(), store));

    // Get attribute 'remoteUri'
    attributes.put("remoteUri", StoreUtil.encodeObject(object.getRemoteUri(), store));

    // Get attribute 'contentType'
    attributes.put("contentType", StoreUtil.encodeObject(object.getContentType(), store));

    // Get attribute 'uploadDate'
    attributes.put("uploadDate", StoreUtil.encodeObject(object.getUploadDate(), store));

    // Get attribute 'pdfUploadDate'
    attributes.put("pdfUploadDate", StoreUtil.encodeObject(object.getPdfUploadDate(), store));

    // Get attribute 'mainLanguage'
    attributes.put("mainLanguage", StoreUtil.encodeObject(object.getMainLanguage(), store));

    // Get attribute 'title'
    attributes.put("title", StoreUtil.encodeObject(object.getTitle(), store));

    // Get attribute 'titleML'
    attributes.put("titleML", StoreUtil.encodeObject(object.getTitleML(), store));

    // Get attribute 'pdate'
    attributes.put("pdate", StoreUtil.encodeObject(object.getPdate(), store));

    // Get attribute 'edate'
    attributes.put("edate", StoreUtil.encodeObject(object.getEdate(), store));

    // Get attribute 'sdate'
    attributes.put("sdate", StoreUtil.encodeObject(object.getSdate(), store));

    // Get attribute 'adate'
    attributes.put("adate", StoreUtil.encodeObject(object.getAdate(), store));

    // Get attribute 'udate'
    attributes.put("udate", StoreUtil.encodeObject(object.getUdate(), store));

    // Get attribute 'majorVersion'
    attributes.put("majorVersion", String.valueOf(object.getMajorVersion()));

    // Get attribute 'pstatus'
    attributes.put("pstatus", String.valueOf(object.getPstatus()));

    // Get attribute 'mergeDate'
    attributes.put("mergeDate", StoreUtil.encodeObject(object.getMergeDate(), store));

    // Get attribute 'mergeId'
    attributes.put("mergeId", StoreUtil.encodeObject(object.getMergeId(), store));

    // Get attribute 'templates'
    attributes.put("templates", StoreUtil.encodeObject(object.getTemplates(), store));

    // Get attribute 'categories'
    attributes.put("categories", StoreUtil.encodeObject(object.getCategories(), store));

    // Get attribute 'authorizedMemberSet'
    attributes.put("authorizedMemberSet", StoreUtil.encodeObject(object.getAuthorizedMemberSet(), store));

    // Get attribute 'authorizedMemberSetDBID'
    attributes.put("authorizedMemberSetDBID", StoreUtil.encodeObject(object.getAuthorizedMemberSetDBID(), store));

    // Get attribute 'authorizedGroupSet'
    attributes.put("authorizedGroupSet", StoreUtil.encodeObject(object.getAuthorizedGroupSet(), store));

    // Get attribute 'updateMemberSet'
    attributes.put("updateMemberSet", StoreUtil.encodeObject(object.getUpdateMemberSet(), store));

    // Get attribute 'updateGroupSet'
    attributes.put("updateGroupSet", StoreUtil.encodeObject(object.getUpdateGroupSet(), store));

    // Get attribute 'restrictUpdateRights'
    attributes.put("restrictUpdateRights", String.valueOf(object.getRestrictUpdateRights()));

    // Get attribute 'mainInstance'
    attributes.put("mainInstance", StoreUtil.encodeObject(object.getMainInstance(), store));

    // Get attribute 'isTracked'
    attributes.put("isTracked", String.valueOf(object.isTracked()));

    // Get attribute 'readAck'
    attributes.put("readAck", String.valueOf(object.getReadAck()));

    // Get attribute 'friendlyURLSet'
    attributes.put("friendlyURLSet", StoreUtil.encodeObject(object.getFriendlyURLSet(), store));

    // Get attribute 'workspace'
    attributes.put("workspace", StoreUtil.encodeObject(object.getWorkspace(), store));

    // Get attribute 'roleMap'
    attributes.put("roleMap", StoreUtil.encodeObject(object.getRoleMap(), store));

    // Get attribute 'workflowId'
    attributes.put("workflowId", StoreUtil.encodeObject(object.getWorkflowId(), store));

    // Get attribute 'attachWorkspaceSet'
    attributes.put("attachWorkspaceSet", StoreUtil.encodeObject(object.getAttachWorkspaceSet(), store));

    // Get attribute 'author'
    attributes.put("author", StoreUtil.encodeObject(object.getAuthor(), store));

    // Get attribute 'authorDBID'
    attributes.put("authorDBID", StoreUtil.encodeObject(object.getAuthorDBID(), store));

    // Get attribute 'opAuthor'
    attributes.put("opAuthor", StoreUtil.encodeObject(object.getOpAuthor(), store));

    // Get attribute 'opDelegate'
    attributes.put("opDelegate", StoreUtil.encodeObject(object.getOpDelegate(), store));

    // Get attribute 'extension'
    attributes.put("extension", StoreUtil.encodeObject(object.getExtension(), store));

    // Get attribute 'importMap'
    attributes.put("importMap", StoreUtil.encodeObject(object.getImportMap(), store));

    // Get attribute 'extraDataMap'
    attributes.put("extraDataMap", StoreUtil.encodeObject(object.getExtraDataMap(), store));

    // Get attribute 'cdate'
    attributes.put("cdate", StoreUtil.encodeObject(object.getCdate(), store));

    // Get attribute 'mdate'
    attributes.put("mdate", StoreUtil.encodeObject(object.getMdate(), store));

    // Every key is put unconditionally, so the map always holds the full key set; what a null
    // field is encoded as is decided by StoreUtil.encodeObject.
    return attributes;
  }
}
