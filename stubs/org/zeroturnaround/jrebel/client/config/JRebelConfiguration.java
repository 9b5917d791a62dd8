/*
 * Stand-in for the JRebel client configuration (the maker's SDK is not available here).
 * Values are read from JVM system properties.
 */
package org.zeroturnaround.jrebel.client.config;

public class JRebelConfiguration {

  private static final JRebelConfiguration instance = new JRebelConfiguration();

  public static JRebelConfiguration getDefault() {
    return instance;
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public BooleanSetting usageReportingEnabled() {
    return new BooleanSetting("rebel.usage_reporting", true);
  }

  public class BooleanSetting {
    private final String key;
    private final boolean defaultValue;

    BooleanSetting(String key, boolean defaultValue) {
      this.key = key;
      this.defaultValue = defaultValue;
    }

    public boolean getValueOrDefault() {
      return getBoolean(key, defaultValue);
    }
  }
}
