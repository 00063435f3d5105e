package com.daldator.jcms.media;

import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.BasicDBListener;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.Util;

import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Manager for media progression
 */
public class MediaProgressionManager extends BasicDBListener implements DBConstants {

  private static final String                 FILE_DOCUMENT_ID_FIELD = "fileDocumentId";

  // Singleton for this class
  private static final MediaProgressionManager SINGLETON             = new MediaProgressionManager();

  /**
   * Get singleton instance
   * 
   * @return singleton instance
   */
  public static MediaProgressionManager getInstance() {
    return SINGLETON;
  }

  /**
   * Private constructor
   */
  private MediaProgressionManager() {
  }

  /**
   * Get media progression for specified file document and member
   * 
   * @param fileDocument (nullable) file document
   * @param member (nullable) member
   * @return (nullable) media progression
   */
  public MediaProgression getMediaProgression(FileDocument fileDocument, Member member) {
    // Return null if we don't have the required information
    if (fileDocument == null || member == null) {
      return null;
    }

    // Looks up by document id and "authorId". It expects at most one record per pair, which
    // saveMediaProgression keeps by updating an existing record instead of creating another.
    String[] fieldNames = { FILE_DOCUMENT_ID_FIELD, "authorId" };
    String[] values = { fileDocument.getId(), member.getId() };

    // Search for an existing progression for this file document and member
    return HibernateUtil.queryUnique(MediaProgression.class, fieldNames, values);
  }

  /**
   * Save media progression
   * 
   * @param fileDocument (not null) file document watched
   * @param member (not null) member associated to the progression
   * @param progression progression
   * @return media progression
   */
  public MediaProgression saveMediaProgression(FileDocument fileDocument, Member member, int progression) {
    return saveMediaProgression(fileDocument, member, progression, null);
  }

  /**
   * Save media progression
   * 
   * @param fileDocument (not null) file document watched
   * @param member (not null) member associated to the progression
   * @param progression progression
   * @param dataMap (nullable) data map for progression save operations
   * @return media progression
   */
  public MediaProgression saveMediaProgression(FileDocument fileDocument, Member member, int progression, Map<?, ?> dataMap) {
    // Get media progression and create it if not already existing
    MediaProgression mediaProgression = getMediaProgression(fileDocument, member);
    // May return null when createMediaProgression refuses the document.
    if (mediaProgression == null) {
      return createMediaProgression(fileDocument, member, progression, dataMap);
    }
    // Update last progression otherwise
    return updateMediaProgression(mediaProgression, member, progression, dataMap);
  }
  
  /**
   * Complete media progression
   * 
   * @param fileDocument (not null) file document watched
   * @param member (not null) member associated to the progression
   */
  public void completeMediaProgression(FileDocument fileDocument, Member member) {
    // Get media progression and do nothing if not already existing
    MediaProgression mediaProgression = getMediaProgression(fileDocument, member);
    // Completion never creates a record; without an existing progression nothing is stored.
    if (mediaProgression == null) {
      return;
    }
    completeMediaProgression(mediaProgression);
  }

  /**
   * Delete media progression
   * 
   * @param fileDocument (not null) file document linked to the progression
   * @param member (not null) member associated to the progression
   */
  public void deleteMediaProgression(FileDocument fileDocument, Member member) {
    // Get media progression and do nothing if not already existing
    MediaProgression mediaProgression = getMediaProgression(fileDocument, member);
    if (mediaProgression == null) {
      return;
    }
    // Delete media progression
    mediaProgression.performDelete(Channel.getChannel()
                                          .getDefaultAdmin());
  }

  /**
   * Delete all media progression of the specified file document
   * 
   * @param fileDocument (not null) file document linked to all progression
   */
  public void deleteAllMediaProgression(FileDocument fileDocument) {
    Session session = HibernateUtil.getSession();

    // Builds the HQL "delete MediaProgression progression where fileDocumentId = :fileDocumentId".
    // The document must be non-null because its id is read below.
    String deleteQuery = "delete MediaProgression progression where " + FILE_DOCUMENT_ID_FIELD + " = :" + FILE_DOCUMENT_ID_FIELD;

    Query query = session.createQuery(deleteQuery);
    query.setParameter(FILE_DOCUMENT_ID_FIELD, fileDocument.getId());
    query.executeUpdate();
  }

  /**
   * Create new media progression
   * 
   * @param fileDocument (nullable) file document associated to the progression
   * @param member (nullable) member associated to the progression
   * @param progression current progression
   * @param dataMap (nullable) data map for data save
   * @return media progression
   */
  private MediaProgression createMediaProgression(FileDocument fileDocument, Member member, int progression, Map<?, ?> dataMap) {
    // Do nothing if the specified data is not valid
    if (Util.isEmpty(fileDocument)) {
      return null;
    }

    Channel channel = Channel.getChannel();

    // Create new media progression
    MediaProgression mediaProgression = new MediaProgression();
    // The member becomes the author. checkIntegrity rejects a progression without one, so a null
    // member cannot be stored.
    mediaProgression.setAuthor(member);
    mediaProgression.setProgression(progression);

    mediaProgression.setFileDocumentId(fileDocument.getId());

    if (dataMap != null) {
      // Creation is performed as the default admin; the data map is forwarded only when given.
      mediaProgression.checkAndPerformCreate(channel.getDefaultAdmin(), dataMap);
    } else {
      mediaProgression.checkAndPerformCreate(channel.getDefaultAdmin());
    }

    return mediaProgression;
  }

  /**
   * Update existing media progression
   * 
   * @param mediaProgression (not null) media progression to update
   * @param member (nullable) member associated the progression
   * @param progression most recent progression
   * @param dataMap (nullable) data map for data save
   */
  private MediaProgression updateMediaProgression(MediaProgression mediaProgression, Member member, int progression, Map<?, ?> dataMap) {
    Channel channel = Channel.getChannel();

    // Update last progression
    mediaProgression.setProgression(progression);

    // Update MediaProgression
    if (dataMap != null) {
      mediaProgression.checkAndPerformUpdate(channel.getDefaultAdmin(), dataMap);
    } else {
      mediaProgression.checkAndPerformUpdate(channel.getDefaultAdmin());
    }
    return mediaProgression;
  }
  
  /**
   * Complete media progression
   * 
   * @param mediaProgression (not null) media progression to update
   */
  private void completeMediaProgression(MediaProgression mediaProgression) {
    Channel channel = Channel.getChannel();

    // Set completed and 0 to last progression
    mediaProgression.setCompleted(true);
    // The stored position is reset to 0 along with completed=true.
    mediaProgression.setProgression(0);
    
    // Update media progression
    mediaProgression.checkAndPerformUpdate(channel.getDefaultAdmin());
  }
}
