/*
 * Matches slash-separated paths against an Ant-style pattern segment by segment. The constructor
 * normalizes and splits the pattern once and compiles a regex per segment; each match call splits
 * the path the same way and walks both arrays recursively. A "**" segment may consume zero or more
 * path segments, and partial matching, used by matchStart, accepts a path that ends before the
 * pattern does.
 */
package com.talnolio.jrebel.support.resource.virtual.pattern;

import java.util.regex.Pattern;

/**
 * Ant-style path pattern: '?' matches one character and '*' any characters within a path segment,
 * '**' any number of whole segments.
 */
public class AntPathPattern implements PathPattern {

  /**
   * Segments equal to "**" are recognized by text comparison in match, not through their compiled
   * regex.
   */
  private final String[] segments;

  private final Pattern[] segmentPatterns;

  public AntPathPattern(String pattern) {
    segments = split(pattern);
    segmentPatterns = new Pattern[segments.length];
    for (int i = 0; i < segments.length; i++) {
      segmentPatterns[i] = Pattern.compile(toRegex(segments[i]));
    }
  }

  @Override
  public boolean match(String path) {
    return match(path, false);
  }

  @Override
  public boolean matchStart(String path) {
    return match(path, true);
  }

  @Override
  public boolean match(String path, boolean allowPartial) {
    return match(0, split(path), 0, allowPartial);
  }

  private boolean match(int patternIndex, String[] path, int pathIndex, boolean partial) {
    if (pathIndex == path.length) {
      if (partial) {
        return true;
      }
      for (int i = patternIndex; i < segments.length; i++) {
        if (!"**".equals(segments[i])) {
          return false;
        }
      }
      return true;
    }
    if (patternIndex == segments.length) {
      return false;
    }
    if ("**".equals(segments[patternIndex])) {
      return match(patternIndex + 1, path, pathIndex, partial) || match(patternIndex, path, pathIndex + 1, partial);
    }
    return segmentPatterns[patternIndex].matcher(path[pathIndex]).matches()
        && match(patternIndex + 1, path, pathIndex + 1, partial);
  }

  private static String[] split(String path) {
    // Backslashes become slashes, outer slashes are cut and runs of inner slashes split as one, so
    // "//a//b/" gives [a, b] and an empty or all-slash string gives no segments.
    String trimmed = path.replace('\\', '/').replaceAll("^/+|/+$", "");
    return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
  }

  private static String toRegex(String segment) {
    StringBuilder regex = new StringBuilder();
    for (char c : segment.toCharArray()) {
      if (c == '*') {
        regex.append("[^/]*");
      } else if (c == '?') {
        regex.append("[^/]");
      } else {
        // Every other character is quoted, so "." matches only a dot; since segments never contain
        // '/', the [^/] classes stay within one segment.
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return regex.toString();
  }

  @Override
  public String toString() {
    return String.join("/", segments);
  }
}
