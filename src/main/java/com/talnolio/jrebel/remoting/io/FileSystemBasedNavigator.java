/*
 * Walks a directory tree recursively and collects each non-directory entry as a FileSource. An
 * optional allower callback can veto the start folder, any subfolder or any file. getFiles first
 * checks whether the requested path exists under the project root and stores the answer in
 * parentDirIsRelative. visitFolder then reads that flag for every file it finds, so each path is
 * either relative to the root with a leading slash or an absolute URI with its scheme stripped.
 */
package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.log.Logger;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class FileSystemBasedNavigator implements FileNavigator {

  private static final Logger log = Logger.getInstance();

  private final File projectRoot;

  private final URI rootURI;

  /**
   * Set at the start of each getFiles call and read by the walk that call starts.
   */
  private boolean parentDirIsRelative;

  /**
   * May be null, in which case nothing is rejected.
   */
  private final FileNavigatorAllower allower;

  public FileSystemBasedNavigator(File root, FileNavigatorAllower allower) {
    this.allower = allower;
    projectRoot = root;
    rootURI = projectRoot.toURI();
    log.debug("Created FileSytemProvider for '" + root.getAbsolutePath() + "'");
  }

  public FileSystemBasedNavigator(File root) {
    this(root, null);
  }

  @Override
  public List<Source> getFiles(String relativePath) {
    log.debug("Getting files for '" + relativePath + "'");
    List<Source> files = new ArrayList<Source>();
    // The path is tried under the root first and is taken on its own only if nothing exists there.
    parentDirIsRelative = isPathRelative(projectRoot, relativePath);
    if (parentDirIsRelative) {
      visitFolder(files, new File(projectRoot, relativePath));
    }
    else {
      visitFolder(files, new File(relativePath));
    }
    log.debug("Folder contains " + files.size() + " files");
    for (Source source : files) {
      log.debug("\t" + source.toString());
    }
    return files;
  }

  /**
   * Only existence is checked, so a path that happens to exist under the root is treated as
   * relative even if it is also valid by itself.
   */
  public static boolean isPathRelative(File root, String relativePath) {
    File file = new File(root, relativePath);
    return file.exists();
  }

  /**
   * Example: with root file:/p/, the file /p/a/b.txt gives "a/b.txt" then "/a/b.txt" when
   * relative, and "p/a/b.txt" when not.
   */
  public static String makePathToFile(boolean isRelative, URI rootURI, File file) {
    String relative;
    if (!isRelative) {
      relative = file.toURI().toString();
      if (relative.startsWith("file:/")) {
        relative = relative.substring("file:/".length());
      }
    }
    else {
      relative = rootURI.relativize(file.toURI()).toString();
    }
    // Only root-relative paths get the slash; absolute ones keep the form left after stripping the
    // scheme.
    if (isRelative && !relative.startsWith("/")) {
      relative = "/" + relative;
    }
    return relative;
  }

  private void visitFolder(List<Source> files, File folder) {
    if (!folder.exists()) {
      log.error("Path '" + folder.getAbsolutePath() + "' does not exist.");
      return;
    }
    if (!folder.isDirectory()) {
      log.error("Path '" + folder.getAbsolutePath() + "' is not a directory.");
      return;
    }
    // The folder itself is checked here, and each entry again in the loop, so a rejected folder
    // skips its whole subtree.
    if (allower != null && !allower.onNavigationAllowed(folder)) {
      log.error("Processing of '" + folder.getAbsolutePath() + "' is rejected by " + allower);
      return;
    }
    File[] list = folder.listFiles();
    // listFiles returns null when the listing fails.
    if (list == null) {
      log.error("Could not get file listing for '" + folder.getAbsolutePath() + "'");
      return;
    }
    for (File file : list) {
      if (allower != null && !allower.onNavigationAllowed(file)) {
        log.error("Processing of '" + file.getAbsolutePath() + "' is rejected by " + allower);
        continue;
      }
      // Directories are never added themselves, so an empty directory contributes nothing.
      if (file.isDirectory()) {
        visitFolder(files, file);
        continue;
      }
      files.add(new FileSource(makePathToFile(parentDirIsRelative, rootURI, file), file));
    }
  }

  /**
   * Returning false skips the given file, or the whole subtree when it is a folder.
   */
  public interface FileNavigatorAllower {

    boolean onNavigationAllowed(File directory);
  }
}
