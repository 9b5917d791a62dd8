/*
 * Stand-in for the JRebel SDK's preferences factory (the maker's SDK is not available here):
 * one in-memory Preferences per configuration directory.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PreferencesFactory {

  private static final ConcurrentMap<File, Preferences> instances = new ConcurrentHashMap<File, Preferences>();

  public static Preferences getInstance(File configDir) {
    instances.putIfAbsent(configDir.getAbsoluteFile(), new Preferences());
    return instances.get(configDir.getAbsoluteFile());
  }
}
