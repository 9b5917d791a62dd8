package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.support.resource.virtual.pattern.AntPathPattern;
import com.talnolio.jrebel.support.resource.virtual.pattern.PathPattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A directory whose files are synchronized, optionally narrowed by an Ant-style pattern.
 * A directory without a pattern manages everything under it.
 */
public class Dir {

  public final PathPattern pattern;

  private final String dirPath;

  private final String absolutePath;

  /**
   * @param dirPath      path of the directory as the project's file navigator sees it
   * @param absolutePath absolute path of the directory on the disk
   * @param pattern      Ant-style pattern of the managed files relative to the directory, null for all
   */
  public Dir(@NotNull String dirPath, @NotNull String absolutePath, @Nullable String pattern) {
    this.dirPath = dirPath;
    this.absolutePath = absolutePath;
    this.pattern = new AntPathPattern(pattern == null ? "**" : pattern);
  }

  @NotNull
  public String getDirPath() {
    return dirPath;
  }

  @NotNull
  public String getAbsolutePath() {
    return absolutePath;
  }

  /**
   * @return the path relative to this directory when it lies under it and matches the pattern, else null
   */
  @Nullable
  public String matchPath(@NotNull String path) {
    String dir = stripLeadingSlashes(dirPath);
    String file = stripLeadingSlashes(path);
    if (!dir.isEmpty() && !dir.endsWith("/")) {
      dir += "/";
    }
    if (!file.startsWith(dir)) {
      return null;
    }
    String relativePath = file.substring(dir.length());
    return pattern.match(relativePath) ? relativePath : null;
  }

  private static String stripLeadingSlashes(String path) {
    int i = 0;
    while (i < path.length() && path.charAt(i) == '/') {
      i++;
    }
    return path.substring(i);
  }

  @Override
  public String toString() {
    return "Dir{" + dirPath + "}";
  }
}
