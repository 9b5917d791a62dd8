/*
 * Stand-in for the JRebel client SDK's environment options (the maker's SDK is not available here).
 * The IDE fills the values in; each property knows its key in the usage metrics.
 */
package org.zeroturnaround.jrebel.client.hostenv;

import java.util.EnumMap;
import java.util.Map;

public class EnvironmentOptions {

  public enum Property {
    PROPERTY_IDE("ide"),
    PROPERTY_IDE_PRODUCT("ide.product"),
    PROPERTY_IDE_VERSION("ide.version"),
    PROPERTY_IDE_PLUGIN_VERSION("ide.plugin-version"),
    PROPERTY_REBEL_USER("user"),
    PROPERTY_REBEL_CONFIG_DIR("rebel.config-dir"),
    PROPERTY_SYNC_AUTOMATICALLY("remote.sync-automatically"),
    PROPERTY_LICENSE_TYPE("license-type"),
    PROPERTY_LICENSE_SOURCE("license-source");

    public static final Property[] IDE_PROPERTIES = {PROPERTY_IDE, PROPERTY_IDE_PRODUCT, PROPERTY_IDE_VERSION, PROPERTY_IDE_PLUGIN_VERSION};
    public static final Property[] LICENSE_PROPERTIES = {PROPERTY_LICENSE_TYPE, PROPERTY_LICENSE_SOURCE};

    public final String metricsKey;

    Property(String metricsKey) {
      this.metricsKey = metricsKey;
    }
  }

  private final Map<Property, String> values = new EnumMap<Property, String>(Property.class);

  public String getProperty(Property property) {
    return values.get(property);
  }

  public void setProperty(Property property, String value) {
    values.put(property, value);
  }
}
