/*
 * Stand-in for the JRebel SDK's remote-server stats message (the maker's SDK is not available here).
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class CloudRemoteStatsMessage implements ReportMessage {

  private final JSONObject props;
  private final boolean identify;
  private final UserMetadata userMetadata;

  public CloudRemoteStatsMessage(JSONObject props, boolean identify, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    this.props = props;
    this.identify = identify;
    this.userMetadata = userMetadata;
  }

  public JSONObject getProps() {
    return props;
  }

  public boolean isIdentify() {
    return identify;
  }

  @Override
  @SuppressWarnings("unchecked")
  public String toJson() {
    JSONObject json = new JSONObject();
    json.put("event", identify ? "IDENTIFY" : "STATS");
    json.put("user", userMetadata.toJsonObject());
    json.put("properties", props);
    return json.toJSONString();
  }
}
