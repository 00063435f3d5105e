/*
 * Replacement, written for this project, for the maker's io library: a file filter on a
 * Perl 5 regular expression.
 */
package com.daldator.io;

import java.io.File;
import java.io.FileFilter;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Accepts the files whose whole path (as given by {@link File#getPath()}) matches a Perl 5
 * regular expression.
 */
public class RegexpFileFilter implements FileFilter {

  private final Pattern pattern;

  /**
   * @param regexp a Perl 5 regular expression
   * @throws MalformedPatternException if the expression does not compile
   */
  public RegexpFileFilter(String regexp) throws MalformedPatternException {
    if (regexp == null) {
      throw new MalformedPatternException("Missing regular expression");
    }
    this.pattern = new Perl5Compiler().compile(regexp, Perl5Compiler.READ_ONLY_MASK);
  }

  @Override
  public boolean accept(File file) {
    // Perl5Matcher is not thread safe: one per call
    return new Perl5Matcher().matches(file.getPath(), pattern);
  }
}
