/*
 * Decides which filesystem entries the watchers skip. It compares a bare name, exactly and
 * case-sensitively, against fixed sets of IDE files, configuration files and version-control or
 * IDE folders.
 */
package com.talnolio.jrebel.remoting.fsobserver;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class FSController {

  private static final Set<String> FILES_TO_IGNORE = new HashSet<String>(Arrays.asList("nb-configuration.xml", "nbactions.xml", "nb_jr_remoting.cfg", ".netbeans_automatic_build"));

  private static final Set<String> CONFIGURATION_FILES = new HashSet<String>(Arrays.asList("rebel.xml", "rebel-remote.xml"));

  private static final Set<String> FOLDERS_TO_IGNORE_FOR_WATCH = new HashSet<String>(Arrays.asList(".svn", ".hg", ".git", ".cvs", ".idea"));

  public FSController() {
  }

  public boolean isFolderIgnorable(@NotNull File folder) {
    return FOLDERS_TO_IGNORE_FOR_WATCH.contains(folder.getName());
  }

  public boolean isFileIgnorable(@NotNull File file) {
    final String name = file.getName();
    // Configuration files count as ignorable too, alongside the fixed ignore list.
    return FILES_TO_IGNORE.contains(name) || isConfigurationFile(name);
  }

  /**
   * Only a bare name such as rebel.xml matches; a path with directories in it does not.
   */
  public static boolean isConfigurationFile(@NotNull String path) {
    return CONFIGURATION_FILES.contains(path);
  }
}
