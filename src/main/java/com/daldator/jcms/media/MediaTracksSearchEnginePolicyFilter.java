/*
 * Adds the text of a file document's media tracks to its Lucene document, so searches can match
 * words from its subtitles, captions and other tracks. Each entry of the tracks map yields at most
 * one file: the one for the indexed language, otherwise the one for the publication's main
 * language.
 */
package com.daldator.jcms.media;

import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.policy.BasicLuceneSearchEnginePolicyFilter;
import com.daldator.util.Util;

import java.io.File;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;

public class MediaTracksSearchEnginePolicyFilter extends BasicLuceneSearchEnginePolicyFilter {

  private static final Channel CHANNEL = Channel.getChannel();
  private static final Logger  LOG     = Logger.getLogger(MediaTracksSearchEnginePolicyFilter.class);

  @Override
  public void filterPublicationDocument(Document doc, Publication pub, String language) {
    if (!(pub instanceof FileDocument)) {
      return;
    }
    FileDocument media = (FileDocument) pub;
    if (!media.hasTracks()) {
      return;
    }

    for (Map.Entry<String, Map<String, String>> e : media.getTracksMap()
                                                         .entrySet()) {
      Map<String, String> track = e.getValue();

      if (Util.isEmpty(track)) {
        continue;
      }

      // With a track map of {fr: path}, indexing in "en" with main language "fr" uses the French
      // path; an entry with neither language is skipped.
      String trackPath = track.getOrDefault(language, track.get(pub.getMainLanguage()));

      if (Util.isEmpty(trackPath)) {
        continue;
      }

      if (LOG.isTraceEnabled()) {
        LOG.trace("Index track file " + trackPath + " for " + JcmsUtil.dataToString(media) + " in language " + language);
      }
      String text = MediaTracksUtils.extractTrackText(new File(CHANNEL.getRealPath(trackPath)));

      if (Util.notEmpty(text)) {
        // Store.NO makes the text searchable without keeping its value in the index.
        doc.add(new TextField("fdContent", text, Field.Store.NO));
      }
    }
  }

}
