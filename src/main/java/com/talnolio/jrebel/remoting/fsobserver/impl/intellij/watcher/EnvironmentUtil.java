/*
 * Tests whether os.name starts with "linux", ignoring case; a missing property gives false.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher;

public class EnvironmentUtil {

  private EnvironmentUtil() {
  }

  public static boolean isLinux() {
    return System.getProperty("os.name", "").toLowerCase().startsWith("linux");
  }
}
