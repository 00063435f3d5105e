/*
 * Small replacement for the Restlet 1.1 API, written for this project:
 * org.restlet.resource.Representation, a content (request or response body) with its media type,
 * character set and language.
 */
package org.restlet.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;

/**
 * A content that can be read once as a stream. Text is decoded with the character set, UTF-8
 * when none is set.
 */
public abstract class Representation extends Variant {

  private CharacterSet characterSet;
  private String language;

  public Representation(MediaType mediaType) {
    super(mediaType);
  }

  /** The content as a stream of bytes. */
  public abstract InputStream getStream() throws IOException;

  /** The content as text, or null when there is no content. */
  public String getText() throws IOException {
    InputStream in = getStream();
    if (in == null) {
      return null;
    }
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      copy(in, bytes);
      return new String(bytes.toByteArray(), characterSet == null ? StandardCharsets.UTF_8 : characterSet.toCharset());
    } finally {
      in.close();
    }
  }

  /** Writes the content to the stream. */
  public void write(OutputStream out) throws IOException {
    InputStream in = getStream();
    if (in != null) {
      try {
        copy(in, out);
      } finally {
        in.close();
      }
    }
  }

  /** The size of the content in bytes, or -1 when it is not known. */
  public long getSize() {
    return -1;
  }

  public CharacterSet getCharacterSet() {
    return characterSet;
  }

  public void setCharacterSet(CharacterSet characterSet) {
    this.characterSet = characterSet;
  }

  /** The language tag of the content (the "Content-Language" header), or null. */
  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0;) {
      out.write(buffer, 0, n);
    }
  }
}
