/*
 * Describes one watched directory: the .less files in it that are compiled directly, and, for each
 * imported file in it, the set of .less files that import it. Paths are compared with equals, so
 * callers must pass them in the same absolute, normalized form that was used when adding them.
 */
package com.daldator.jcms.lessCompiler;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class WatchingInfos {
  
  private static final Logger LOG = Logger.getLogger(WatchingInfos.class);
  
  private Path dir;
  private Set<Path> lessPaths = new HashSet<>();
  // Included file -> .less files that import it
  private Map<Path, Set<Path>>includedLessPaths = new HashMap<>();
  
  public WatchingInfos(Path p) {
    this.dir = p;
  }
  
  public void addFile(Path p) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Add file to watch: '" + p + "'");
    }
    lessPaths.add(p);
  }
  
  public void addIncludedFile(Path included, Path ref) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Add included file to watch: '" + included + "' referenced in '" + ref + "'");
    }
    // A set is created the first time a file is seen as an import; when two files import the same
    // file, it maps to one set holding both, and a repeated pair is stored once.
    Set<Path> referencingPaths = includedLessPaths.get(included);
    if (referencingPaths == null) {
      referencingPaths = new HashSet<>();
      includedLessPaths.put(included, referencingPaths);
    }
    referencingPaths.add(ref);
  }
  
  public boolean isWatchLessPath(Path lessfilePath) {
    return lessPaths.contains(lessfilePath);
  }
  
  public Set<Path>getReferencingLessPath(Path includedPath) {
    // Returns the stored set itself, or null when nothing imports the path.
    return includedLessPaths.get(includedPath);
  }
  
}
