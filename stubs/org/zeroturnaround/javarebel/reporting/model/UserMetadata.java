/*
 * Stand-in for the JRebel SDK's usage-report user metadata (the maker's SDK is not available here).
 */
package org.zeroturnaround.javarebel.reporting.model;

import org.json.simple.JSONObject;

public class UserMetadata {

  private final JSONObject json = new JSONObject();

  @SuppressWarnings("unchecked")
  public UserMetadata(String user, String ide, String ideProduct, String ideVersion, String pluginVersion) {
    json.put("user", user);
    json.put("ide", ide);
    json.put("ide.product", ideProduct);
    json.put("ide.version", ideVersion);
    json.put("ide.plugin-version", pluginVersion);
  }

  public JSONObject toJsonObject() {
    return json;
  }
}
