/*
 * Small replacement for the Restlet 1.1 API, written for this project:
 * org.restlet.resource.StringRepresentation, a content held as a string.
 */
package org.restlet.resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;

/**
 * A text content, encoded with its character set (UTF-8 when none is given). Unlike other
 * representations it can be read any number of times.
 */
public class StringRepresentation extends Representation {

  private final String text;

  public StringRepresentation(CharSequence text, MediaType mediaType) {
    this(text, mediaType, null, null);
  }

  /**
   * @param language the language tag of the text, or null
   * @param characterSet the encoding of the text, or null for UTF-8
   */
  public StringRepresentation(CharSequence text, MediaType mediaType, String language, CharacterSet characterSet) {
    super(mediaType);
    this.text = text == null ? null : text.toString();
    setLanguage(language);
    setCharacterSet(characterSet == null ? CharacterSet.UTF_8 : characterSet);
  }

  private byte[] getBytes() {
    return text == null ? new byte[0] : text.getBytes(getCharacterSet().toCharset());
  }

  @Override
  public InputStream getStream() throws IOException {
    return text == null ? null : new ByteArrayInputStream(getBytes());
  }

  @Override
  public String getText() {
    return text;
  }

  @Override
  public void write(OutputStream out) throws IOException {
    out.write(getBytes());
  }

  @Override
  public long getSize() {
    return getBytes().length;
  }

  @Override
  public String toString() {
    return text;
  }
}
