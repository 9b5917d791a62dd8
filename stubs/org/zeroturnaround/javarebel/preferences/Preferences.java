/*
 * Stand-in for the JRebel SDK's preferences (the maker's SDK is not available here): kept in memory.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Preferences {

  private final ConcurrentMap<String, String> values = new ConcurrentHashMap<String, String>();

  public String get(String key) {
    return values.get(key);
  }

  public void put(String key, String value) {
    values.put(key, value);
  }
}
