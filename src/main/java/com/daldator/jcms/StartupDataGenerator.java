/*
 * Base for startup hooks that create sample data, and only on the main leader node. After startup,
 * initAfterStartup calls the subclass's createData. Its helpers look up a category, access control
 * list or group by id and build and save one only when it is absent. Each new object's id is
 * queued as a channel property under that id. The queued properties are written in one call after
 * createData returns, so an exception from createData leaves all of them unsaved.
 */
package com.daldator.jcms;

import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Channel listener allowing to generate sample data.
 *
 * <p>This abstract implementation provides the following services:
 * <ul>
 *  <li>Add the generated data as channel properties</li>
 *  <li>Create category avoiding duplication and using the <strong>data.</strong><em>categoryId</em><strong>.name</strong> localized property for display name.</li>
 *  <li>Create access control list with only one explicit authorization on the specified <em>resourceName</em></li>
 *  <li>Create group for the specified name where display name is taken from the <strong>data.</strong><em>groupId</em><strong>.name</strong> localized property</li>
 *  <li>Save any data, add to channel properties and ensure the creation was OK</li>
 * </ul>
 */
public abstract class StartupDataGenerator extends ChannelListener {

  protected static final Logger logger      = Logger.getLogger(StartupDataGenerator.class);
  protected static final String NAME_SUFFIX = ".name";

  /**
   * Captured once in the constructor and used by the create and save helpers; the build helpers
   * fetch the channel again themselves.
   */
  protected Channel             channel;
  /**
   * Properties queued by setProperty, written only at the end of initAfterStartup.
   */
  protected JProperties         propToSave;

  public StartupDataGenerator() {
    super();
    this.channel = Channel.getChannel();
    this.propToSave = new JProperties();
  }

  @Override
  public void handleFinalize() {
  }

  @Override
  public void initBeforeStoreLoad() throws Exception {
    //Do Nothing
  }

  @Override
  public void initAfterStoreLoad() throws Exception {
    // Do Nothing
  }

  @Override
  public void initAfterStartup() {
    // Nodes that are not the main leader skip both data creation and the property save.
    if(!channel.isMainLeader()) {
      return;
    }

    createData();

    channel.updateAndSaveProperties(this.propToSave);
  }

  /**
   * Subclasses may implement this method to perform everything required at startup.
   */
  protected abstract void createData();

  protected Category createCategory(String categoryName) {
    return createCategory(categoryName, channel.getRootCategory());
  }

  /**
   * An existing category for the id is returned untouched. A failed save yields null, so callers
   * must handle a null result.
   */
  protected Category createCategory(String categoryId, Category parent) {
    Category cat = channel.getCategory(categoryId);
    if(cat != null) {
      return cat;
    }
    cat = buildCategory(categoryId, parent);
    cat = saveData(categoryId, cat);
    return cat;
  }

  protected Category buildCategory(String categoryId, Category parent) {
    Category cat = new Category();
    Channel channel = Channel.getChannel();
    // For categoryId news the key is data.news.name. That key supplies both the display name in
    // the channel language and the per-language name map.
    String keyName = "data." + categoryId + NAME_SUFFIX;
    String displayName = JcmsUtil.glp(channel.getLanguage(), keyName);
    HashMap<String, String> nameML = (HashMap<String, String>) JcmsUtil.getJcmsLanguageMap(keyName);
    cat.setName(channel.getLanguage(), displayName);
    cat.setNameML(nameML);
    cat.setParent(parent);
    cat.setAuthor(channel.getDefaultAdmin());
    return cat;
  }
  
  protected AccessControlList createAcl(String aclId, String resourceName) {
    AccessControlList acl = channel.getData(AccessControlList.class, aclId);
    if(acl != null) {
      return acl;
    }
    acl = buildAcl(aclId, resourceName);
    acl = saveData(aclId, acl);
    return acl;
  }

  protected AccessControlList buildAcl(String aclId, String resourceName) {
    String displayName = JcmsUtil.glp(Channel.getChannel().getLanguage(), "acl.resource." + resourceName);
    AccessControlList acl = new AccessControlList();
    acl.setName(displayName);
    // The list is cleared before the single resource is granted, leaving exactly one explicit
    // authorization. The display name comes from the acl.resource.<resourceName> property.
    acl.clearExplicitAccessAuthorization();
    acl.setExplicitAccessAuthorization(resourceName, true);
    acl.setWorkspaceACL(false);
    return acl;
  }

  protected Group createGroup(String groupId) {
    // These shortcuts pass null for missing rights or ACL and use 1 for visibility.
    return createGroup(groupId, null, null, 1);
  }

  protected Group createGroup(String groupName, AccessControlList acl) {
    return createGroup(groupName, null, acl, 1);
  }

  protected Group createGroup(String groupId, HashMap<String, DataRight> rightsMap) {
    return createGroup(groupId, rightsMap, null, 1);
  }

  /**
   * Same lookup, build and save flow as createCategory. The group id serves as both the lookup key
   * and the property key.
   */
  protected Group createGroup(String groupId, HashMap<String, DataRight> rightsMap, AccessControlList acl, int groupVisibility) {
    Group grp = channel.getGroup(groupId);
    if(grp != null) {
      return grp;
    }
    grp = buildGroup(groupId, rightsMap, acl, groupVisibility);
    grp = saveData(groupId, grp);
    return grp;
  }

  protected Group buildGroup(String groupId, HashMap<String, DataRight> rightsMap, AccessControlList acl, int groupVisibility) {
    Channel channel = Channel.getChannel();
    String displayName = null;
    String keyName = "data." + groupId + NAME_SUFFIX;
    displayName = JcmsUtil.glp(channel.getLanguage(), keyName);
    HashMap<String, String> nameML = (HashMap<String, String>) JcmsUtil.getJcmsLanguageMap(keyName);
    Group group = new Group();
    group.setName(channel.getLanguage(), displayName);
    group.setNameML(nameML);
    group.setAuthor(channel.getDefaultAdmin());
    group.setRightFromClassMap(rightsMap);
    group.setAccessControlList(acl);
    group.setVisibility(groupVisibility);
    return group;
  }

  /**
   * On success the object's id is queued under propKey. On failure nothing is queued and null is
   * returned, which the create helpers pass on to their callers.
   */
  protected <T extends Data> T saveData(String propKey, T obj) {
    ControllerStatus status = saveData(obj);
    if(status.hasFailed()) {
      return null;
    }
    setProperty(propKey, obj.getId());
    return obj;
  }

  protected void setProperty(String key, String value) {
    this.propToSave.setProperty(key, value);
  }

  protected <T extends Data> ControllerStatus saveData(T obj) {
    // Creation runs as the channel's default admin, with isSilentWrite set to the string true in
    // the extra actions. Failures are logged as warnings and returned rather than thrown.
    HashMap extraActions = Util.getHashMap("isSilentWrite", Boolean.TRUE.toString());
    ControllerStatus status = obj.checkAndPerformCreate(channel.getDefaultAdmin(), extraActions);
    if(status.hasFailed()) {
      logger.warn(obj.getClass().getSimpleName() + " " + obj + " creation failed: " + status.getMessage(channel.getLanguage()));
    } else if(logger.isDebugEnabled()) {
      logger.debug(obj.getClass().getSimpleName() + " " + obj + " created");
    }
    return status;
  }

}
