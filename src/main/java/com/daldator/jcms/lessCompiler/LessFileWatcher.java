/*
 * Recompiles .less files when they change on disk, including when a file they import changes.
 * Before the thread starts, registerFileWatchingInfos records each .less file and its output, and
 * scans it for @import statements so that the imported files' directories are watched too. run
 * hands the directories collected in watchMap to the base watcher. A modify event for a .less name
 * then compiles either that file or every registered file that imports it, and each result's
 * messages are logged. Create and delete events are ignored. Registration must finish before
 * start, because the maps are plain HashMaps and the directory set is read when run begins.
 */
package com.daldator.jcms.lessCompiler;

import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LessFileWatcher  extends AbstractFileWatcher {
  
  private static final Logger LOG = Logger.getLogger(LessFileWatcher.class);
  
  /**
   * The glob is tested against the bare file name taken from the event, so only the .less
   * extension matters.
   */
  private static final PathMatcher MATCHER = FileSystems.getDefault().getPathMatcher("glob:*.less");

  private LessCssCompiler compiler;
  private Map<Path, WatchingInfos> watchMap = new HashMap<>();
  private Map<Path, Path>lessOutputPaths = new HashMap<>();
  
  
  public LessFileWatcher(LessCssCompiler compiler) {
    this.compiler = compiler;
  }

  /**
   * Lookups in doOnModify use absolute, normalized paths, so lessPath must already be in that form
   * for its own changes and its output mapping to be found. If the folder doesn't exist, neither
   * the file nor its output is recorded.
   */
  public void registerFileWatchingInfos(Path lessPath, Path output) {
    Path folderPath = lessPath.getParent();
    
    Optional<WatchingInfos> opt = getWatchingInfos(watchMap, folderPath);
    opt.ifPresent(w -> {
     w.addFile(lessPath); 
     lessOutputPaths.put(lessPath, output);
    });

    // Group 2 is the double-quoted path; the optional group allows options such as (reference).
    // For example, @import (reference) "mixins.less"; yields mixins.less, resolved next to
    // lessPath. Only the first match on each line is used, and single-quoted imports don't match.
    Pattern pattern = Pattern.compile("@import(\\s+\\([^\\)]+\\))?\\s+\"([^\"]+)\";");
    try (Stream<String> lines = Files.lines(lessPath);) {
      lines.map(pattern::matcher)
           .filter(Matcher::find)
           .forEach(m -> {
             Path pIncluded = lessPath.resolveSibling(m.group(2)).toAbsolutePath().normalize();
             Path pIncludedParent = pIncluded.getParent();
             Optional<WatchingInfos> opt2 = getWatchingInfos(watchMap, pIncludedParent);
             opt2.ifPresent(w -> w.addIncludedFile(pIncluded, lessPath));
           });
    } catch (IOException e) {
      LOG.warn("Could not read the lines from the file '" + lessPath + "': " + e.getMessage(), e);
    }
  }
  
  /**
   * Creates and stores an entry the first time a directory is requested, keyed by its absolute,
   * normalized path; a directory that doesn't exist gives an empty Optional and adds no entry.
   */
  private static Optional<WatchingInfos> getWatchingInfos(Map<Path, WatchingInfos> map, Path path) {
    WatchingInfos w = null;
    if (Files.exists(path)) {
      Path pathAbs = path.toAbsolutePath().normalize();
      w = map.get(pathAbs);
      if (w == null) {
        w = new WatchingInfos(pathAbs);
        map.put(pathAbs, w);
      }
    }
    return Optional.ofNullable(w);
  }
  
  @Override
  public void run() {
    // These keys are the absolute, normalized directories, and the base watcher passes back the
    // same path as folder, so the lookup in doOnModify matches.
    super.setWatchingDirectories(watchMap.keySet());
    super.run();
  }
  
  @Override
  protected void doOnDelete(WatchEvent<Path> event, Path folder) {
    // NOT treated yet
  }

  @Override
  protected void doOnCreate(WatchEvent<Path> event, Path folder) {
    // NOT treated yet
  }

  @Override
  protected void doOnModify(WatchEvent<Path> event, Path folder) {
    Path filename = event.context();
    if (MATCHER.matches(filename)) {
      Path filepath = folder.resolve(filename).toAbsolutePath().normalize();
      WatchingInfos infos = getWatchingInfos(folder);
      if (infos != null) {
        // A file that is registered itself is compiled only as itself, so any registered file that
        // imports it is not recompiled by this event.
        if (infos.isWatchLessPath(filepath)) {
          // It means that the .less file has been modified
          LessCompilerResult res = compiler.compile(filepath.toFile(), this.getOutputFile(filepath));
          displayResult(res);
        } else {
          // Check if included files has been modified
          Set<Path>referencingLessPaths = infos.getReferencingLessPath(filepath);
          // Null when no registered file imports the modified file.
          if (referencingLessPaths != null) {
            referencingLessPaths.forEach(ref -> {
              LessCompilerResult res = compiler.compile(ref.toFile(), this.getOutputFile(ref));
              displayResult(res);
            });
          }
        }
      }
    }
  }
  
  private WatchingInfos getWatchingInfos(Path folderPath) {
    return watchMap.get(folderPath);
  }
  
  private void displayResult(LessCompilerResult res) {
    if (res != null) {
      showNotification(res.getMsgList());
    }
  }
  
  public void showNotification(List<LoggingMessage> msgList) {
    if (Util.notEmpty(msgList)) {
      for (LoggingMessage msg : msgList) {
        showNotification(msg.getLevel(), msg.getMessage(), msg.getException());
      }
    }
  }
  
  private File getOutputFile(Path input) {
    Path path = lessOutputPaths.get(input);
    if (path != null) {
      return path.toFile();
    } else {
      // The fallback replaces the extension in the same directory, so /a/site.less gives
      // /a/site.css.
      return input.resolveSibling(FilenameUtils.removeExtension(input.getFileName().toString()) + ".css").toFile();
    }
  }
  
  private void showNotification(Level level, String msg, Exception exc) {
    // Messages below the logger's enabled level are dropped before they are formatted.
    if (LOG.isEnabledFor(level)) {
      if (exc != null) {
        LOG.log(level, msg, exc);
      } else {
        LOG.log(level, msg);
      }
    }
  }
  
}
