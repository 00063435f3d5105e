package com.daldator.jcms.search.analysis;

import java.io.IOException;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.util.AttributeFactory;

/**
 * Tokenizer of the JCMS search indexes: a token is a run of letters, digits and '_', so that the
 * ids of the data ("c_5012", "$id.foo" gives "id" and "foo") and words joined by underscores stay
 * whole. A token longer than the maximum token length is cut into tokens of that length.
 *
 * @see JcmsTokenizerFactory
 */
public final class JcmsTokenizer extends Tokenizer {

  /** Default maximum length of a token. */
  public static final int DEFAULT_MAX_TOKEN_LENGTH = 255;

  private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
  private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

  private int maxTokenLength = DEFAULT_MAX_TOKEN_LENGTH;

  /** Offset of the next character read. */
  private int offset = 0;

  /** A code point read ahead, or -2 when none. */
  private int pending = -2;

  public JcmsTokenizer(AttributeFactory factory) {
    super(factory);
  }

  /**
   * @param length the maximum length of a token, at least 1
   */
  public void setMaxTokenLength(int length) {
    if (length < 1) {
      throw new IllegalArgumentException("maxTokenLength must be greater than zero");
    }
    this.maxTokenLength = length;
  }

  public int getMaxTokenLength() {
    return maxTokenLength;
  }

  private static boolean isTokenChar(int codePoint) {
    return codePoint == '_' || Character.isLetterOrDigit(codePoint);
  }

  private int read() throws IOException {
    if (pending != -2) {
      int c = pending;
      pending = -2;
      return c;
    }
    int c = input.read();
    if (c < 0) {
      return -1;
    }
    if (Character.isHighSurrogate((char) c)) {
      int low = input.read();
      if (low >= 0 && Character.isLowSurrogate((char) low)) {
        return Character.toCodePoint((char) c, (char) low);
      }
      pending = low < 0 ? -2 : low;
    }
    return c;
  }

  @Override
  public boolean incrementToken() throws IOException {
    clearAttributes();
    int c;
    // Skip the separators
    do {
      c = read();
      if (c < 0) {
        return false;
      }
      if (!isTokenChar(c)) {
        offset += Character.charCount(c);
      }
    } while (!isTokenChar(c));

    int start = offset;
    int length = 0;
    while (c >= 0 && isTokenChar(c)) {
      termAtt.append(new String(Character.toChars(c)));
      offset += Character.charCount(c);
      length++;
      if (length >= maxTokenLength) {
        break;
      }
      c = read();
      if (c >= 0 && !isTokenChar(c)) {
        offset += Character.charCount(c);
      }
    }
    offsetAtt.setOffset(correctOffset(start), correctOffset(start + termAtt.length()));
    return true;
  }

  @Override
  public void end() throws IOException {
    super.end();
    int finalOffset = correctOffset(offset);
    offsetAtt.setOffset(finalOffset, finalOffset);
  }

  @Override
  public void reset() throws IOException {
    super.reset();
    offset = 0;
    pending = -2;
  }

}
