package com.daldator.jcms.media;

import com.daldator.io.IOUtil;
import com.daldator.jcms.AssociatedFilesManager;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Handle the track uploads.
 */
public class MediaTracksHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 97298 $";

  /**
   * Lists may be separated by spaces or commas; the defaults are "srt vtt" and "text/plain".
   */
  protected final Set<String> supportedTrackExtensions = new HashSet<>(Util.splitToList(channel.getProperty("media.tracks.supported-extension", "srt vtt"), " ,"));
  protected final Set<String> supportedTrackMimeTypes = new HashSet<>(Util.splitToList(channel.getProperty("media.tracks.supported-mimetype", "text/plain"), " ,"));

  protected boolean opUpdate = false;
  protected FileDocument media = null;

  protected Set<File> deletedTracks = new HashSet<>();
  protected Map<String, File> uploadedTracks = new HashMap<>();

  @Override
  public boolean processAction() throws java.io.IOException {
    // Validate update
    if (validateUpdate()) {
      // Perform update
      return performUpdate();
    }

    return super.processAction();
  }

  /**
   * Check update
   * 
   * @return true if validate update otherwise false
   * @throws IOException
   */
  public boolean validateUpdate() throws IOException {
    // Runs only after setOpUpdate has been called; otherwise the base handler processes the
    // action.
    if (!opUpdate) {
      return false;
    }

    // Check data
    if (media == null) {
      addMsgSession(new JcmsMessage("media.tracks-manager.missing-media", JcmsMessage.Level.WARN, "Missing file document id."));
      return false;
    } else if (!isLogged || !loggedMember.canWorkOn(media)) {
      // User must be logged and able to work on the file document
      String msg = glp("media.tracks-manager.forbidden", HttpUtil.encodeForHTML(media.getTitle(getUserLang())));
      addMsgSession(new JcmsMessage("media.tracks-manager.forbidden", JcmsMessage.Level.WARN, msg));
      return false;
    } else if (!isMediaTrackAuthorized(media)) {
      addMsgSession(new JcmsMessage("media.tracks-manager.internal-error", JcmsMessage.Level.WARN, "PDF upload for such document is not authorized."));
      return false;
    }

    File associatedDirectory = AssociatedFilesManager.getInstance()
                                                     .getAssociatedDirectory(media);
    String associatedPath = channel.getRelativePath(associatedDirectory);

    // Check uploaded files
    boolean hasError = false;
    String statusMsg;
    String trackName;
    DocUploadInfo d;
    File f;

    // Each of the five track types is combined with every channel language, e.g. "subtitles_en".
    for (String trackType : Arrays.asList("subtitles", "captions", "descriptions", "chapters", "metadata")) {
      for (String language : channel.getLanguageList()) {
        trackName = trackType + "_" + language;

        // Check for deletion first, only files inside the associated directory
        String deletePath = channel.getRealPath(associatedPath, HttpUtil.getUntrustedStringParameter(request, "delete_" + trackName, null));
        f = deletePath != null ? new File(deletePath) : null;
        // Accepted only when the canonical path lies strictly inside that directory. The appended
        // separator rejects the directory itself and siblings sharing its name as a prefix.
        if (f != null && f.exists() && associatedDirectory != null
            && f.getCanonicalPath().startsWith(associatedDirectory.getCanonicalPath() + File.separator)) {
          // Deletions are only collected here; files are removed in performUpdate.
          deletedTracks.add(f);
        }

        // Check for potential upload
        d = (DocUploadInfo) Util.getFirst(getUploadedFiles(trackName));
        if (d == null) {
          // User did not upload any file for this track type, skipping
          continue;
        } else if (d.getStatus() != 0) {
          statusMsg = d.getStatusMessage(userLang);
          hasError = true;
          addMsgSession(new JcmsMessage("media.tracks-manager.internal-error", JcmsMessage.Level.WARN, statusMsg));
        } else if ((f = d.getFile()) == null || !f.exists()) {
          // Something went wrong
          hasError = true;
          addMsgSession(new JcmsMessage("media.tracks-manager.internal-error", JcmsMessage.Level.WARN, "An internal error occured, the uploaded file could not be found, please retry upload."));
        } else {
          // We have a normal file document, check if mime-type is accepted
          String mime = IOUtil.getMimeTypeFromMagicNumber(f);

          // When magic-number detection yields no type, only the extension is checked.
          boolean disabledMimeTypeCheck = mime == null;
          if (supportedTrackExtensions.contains(IOUtil.getExtension(f)) && (disabledMimeTypeCheck || supportedTrackMimeTypes.contains(mime))) {
            // So far so good, let's keep it for now for the performUpdate step, by the
            // language and kind that FileDocument.getTracksMap reads, e.g. "fr_subtitles"
            uploadedTracks.put(language + "_" + trackType, f);
          } else {
            // Uploaded file has invalid extension or content type, invalid track
            hasError = true;
            String msg = glp("media.tracks-manager.invalid-file");
            addMsgSession(new JcmsMessage("media.tracks-manager.invalid-file", JcmsMessage.Level.WARN, msg));
            // A rejected upload is deleted at once.
            f.delete();
          }
        }
      }
    }

    // Any error discards every upload accepted in this request. performUpdate does not run, so
    // collected deletions are not applied either.
    if (hasError) {
      uploadedTracks.values()
                    .stream()
                    .forEach(IOUtil::deepDelete);
      return false;
    }

    return true;
  }

  /**
   * Perform update of the media object.
   * 
   * @return true
   * @throws IOException if an I/O error occurs while moving the uploaded tracks
   */
  public boolean performUpdate() throws IOException {
    // Deletions run before the moves, so a track deleted and re-uploaded under the same target
    // name ends up as the new file.
    deletedTracks.stream()
                 .forEach(File::delete);

    AssociatedFilesManager filesManager = AssociatedFilesManager.getInstance();
    File associatedDirectory = filesManager.getAssociatedDirectory(media);
    File f;
    String fileName;

    for (Map.Entry<String, File> e : uploadedTracks.entrySet()) {
      f = e.getValue();
      // Key "fr_subtitles", document file "movie.mp4" and upload "a.vtt" give
      // "track_fr_subtitles_movie.mp4.vtt".
      fileName = "track_" + e.getKey() + "_" + media.getFile()
                                                    .getName() + "." + IOUtil.getExtension(f);

      File target = new File(associatedDirectory, fileName);
      IOUtil.moveFile(f, target);
      filesManager.addFile(media.getFile(), target);
    }

    // Trigger DB update
    media.removeExtraInfo("tracksMaps");
    FileDocument fd = (FileDocument) media.getUpdateInstance();
    // A non-DB document gets a copy of its extra data plus a "media-tracks-update" timestamp on
    // the update instance.
    if (!media.isDBData()) {
      fd.setExtraDataMap(Util.getHashMap(media.getExtraDataMap()));
      fd.setExtraData("media-tracks-update", Instant.now()
                                                    .toString());
    }
    // The update is done as the logged member and passes "DBData.noModificationCheck".
    fd.performUpdate(getLoggedMember(), Util.getHashMap("DBData.noModificationCheck", Boolean.TRUE));

    return true;
  }

  /**************
   * Properties *
   **************/

  /**
   * Any value enables writing the tracks from the request.
   */
  public void setOpUpdate(String s) {
    // The value is ignored; any call enables the update.
    this.opUpdate = true;
  }

  public void setId(String fileDocumentId) {
    this.media = channel.getData(FileDocument.class, fileDocumentId);
  }

  /**
   * @return the ID of the FileDocument being edited with this {@link MediaTracksHandler}.
   */
  public String getId() {
    return this.media != null ? media.getId() : "";
  }

  /**
   * @return the FileDocument being edited with this {@link MediaTracksHandler}.
   */
  public FileDocument getMedia() {
    return this.media;
  }

  /********************
   * Static utilities *
   ********************/

  /**
   * Check if user can upload media tracks for the given FileDocument.
   * 
   * @param media the media in question
   * @return true if user can upload tracks for the given FileDocument
   */
  public static boolean isMediaTrackAuthorized(FileDocument media) {
    return media != null && media.isLocalFile() && Util.notEmpty(media.getFilename()) && media.isVideo();
  }

}
