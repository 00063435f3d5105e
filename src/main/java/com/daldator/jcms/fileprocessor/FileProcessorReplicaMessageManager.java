package com.daldator.jcms.fileprocessor;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.daldator.jcms.Channel;
import com.daldator.jcms.fileprocessor.repository.Repository;
import com.daldator.jcms.fileprocessor.repository.RepositoryManager;
import com.daldator.jcms.fileprocessor.ui.FileProcessorAction;
import com.daldator.jcms.replicamessage.ReplicaMessage;
import com.daldator.jcms.replicamessage.ReplicaMessageListener;
import com.daldator.util.Util;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Replicable messages for the FileProcessor
 * 
 * @see ReplicaMessage
 * @see ReplicaMessageListener
 */
public class FileProcessorReplicaMessageManager implements ReplicaMessageListener {
  
  public static final String REVISION = "$Revision: 101827 $";
  
  private static Logger logger = Logger.getLogger(FileProcessorReplicaMessageManager.class);
  
  //Published Channel
  private static Channel channel = Channel.getChannel();
  
  //The message types start with this prefix
  protected static final String REPLICA_MESSAGE_FILEPROCESSOR_PREFIX = "core/fileprocessor/";
  
  /**
   * Send a message to other cluster nodes to initiate an action (Process, delete...) 
   * @param action
   * @param repo
   * @param filesName
   * @param componentClass may be null
   */
  public static void sendActionMsg(FileProcessorAction action, Repository repo, String[] filesName, Class<? extends FileActionComponent> componentClass) {
    
    // The component class may be null and is serialized as is.
    FileProcessorReplicaMessage fpMessage = new FileProcessorReplicaMessage(filesName, componentClass);
    
    // A serialization failure is logged in messageToJSON and nothing is sent.
    String msgContent = messageToJSON(fpMessage);
    if (msgContent == null) {
      return;
    }
    
    //Prepare message
    ReplicaMessage procMsg = new ReplicaMessage();
    // The receiver strips this prefix and maps the remainder back with
    // FileProcessorAction.valueOf, so the suffix must be an exact enum constant name.
    procMsg.setType(FileProcessorReplicaMessageManager.REPLICA_MESSAGE_FILEPROCESSOR_PREFIX + action.name());
    // The scope carries the repository id, which the receiver resolves through RepositoryManager.
    procMsg.setScope(repo.getId());
    procMsg.setPayload(msgContent);
    procMsg.send();           //Send message to peers
  }

  /**
   * Receive and process messages 
   */
  @Override
  public void processMessage(ReplicaMessage iMessage) {

    //Check cluster is up
    if (!channel.isAvailable()) { // Nothing to do
      // Messages arriving while the channel is unavailable are dropped, not retried.
      return;
    }
    
    //Check message is for us
    String msgType = iMessage.getType();
    // Only types starting with the FileProcessor prefix are handled; all others are ignored.
    if (msgType == null || !msgType.startsWith(REPLICA_MESSAGE_FILEPROCESSOR_PREFIX)) {
      return;
    }
    
    
    //Get action for this message
    FileProcessorAction action = FileProcessorAction.valueOf(iMessage.getType().substring(REPLICA_MESSAGE_FILEPROCESSOR_PREFIX.length()));
    if (action == null) {
      logger.warn("Received message type is not supported: " + iMessage.getType());
      return;
    }
    
    //Find the repository for this message
    String repoId = iMessage.getScope();
    Repository repo = RepositoryManager.getInstance().getRepository(repoId);
    if (repo == null) {
      logger.warn("Received repository ID is invalid: " + repoId);
      return;
    }
    
    //Check there is some content in the message
    if (Util.isEmpty(iMessage.getPayload())) {
      logger.warn("Received message payload is empty.");
      return;
    }
    
    //Parse message content
    FileProcessorReplicaMessage fpMessage = messageFromJSON(iMessage.getPayload());
    if (fpMessage == null) {
      return;
    }
    
    //Check there is some file to process in this message
    if (Util.isEmpty(fpMessage.filesShortName)) {
      logger.warn("Received message does not contain any file");
      return;
    }
    
    //All everything seems good, process the action specified in the message
    action.process(false, repo, fpMessage.filesShortName, fpMessage.actionComponentClass);
  }
  
  /**
   * Object representation of the JSON message, see this class for message format 
   */
  private static class FileProcessorReplicaMessage {
    //Array of shortname of the files "impacted" by the action 
    public String[] filesShortName = null;
    //Component class to perform the actions on, can be null
    public Class<? extends FileActionComponent> actionComponentClass = null;
    
    //Required for Json serialization
    public FileProcessorReplicaMessage() {
    }
    
    @SuppressWarnings("javadoc")
    public FileProcessorReplicaMessage(String[] iFilesShortName, Class<? extends FileActionComponent> iActionComponentClass) {
      filesShortName = iFilesShortName;
      actionComponentClass = iActionComponentClass;
    }
  }
  
//----------------------------JSON Utilities -------------------------//
  //Singleton JSON object mapper
  static ObjectMapper jsonMapper = new ObjectMapper();
  static {
    // Configured once in the static block before first use; a configured ObjectMapper can be
    // shared across threads. With this disabled, an object with no detected properties is written
    // as {} instead of throwing.
    jsonMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    // An empty JSON string given for an object-valued field is read as null instead of failing.
    jsonMapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
  }
  
  /**
   * @param iMessage message to write as JSON
   * @return the JSON representation of the message, null if an error occur
   */
  private static String messageToJSON(FileProcessorReplicaMessage iMessage) {
    try {
      return jsonMapper.writeValueAsString(iMessage);
    } catch (IOException e) {
      logger.warn("Could not write message content as JSON", e);
      return null;
    }
  }
  
  /**
   * 
   * @param iJSONMessage JSON representation of the message
   * @return FileProcessorReplicaMessage built from the JSON specified, null if an error occur 
   */
  private static FileProcessorReplicaMessage messageFromJSON(String iJSONMessage) {
    try {
      // Jackson builds the object with the public no-arg constructor and fills the public fields.
      // Bad JSON gives null after a warning.
      return jsonMapper.readValue(iJSONMessage, FileProcessorReplicaMessage.class);
    } catch (IOException e) {
      logger.warn("Could not read message content from JSON", e);
      return null;
    }
  }
}
