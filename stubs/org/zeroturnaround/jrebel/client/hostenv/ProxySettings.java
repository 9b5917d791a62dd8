/*
 * Stand-in for the JRebel client SDK's proxy settings (the maker's SDK is not available here).
 */
package org.zeroturnaround.jrebel.client.hostenv;

import java.util.Arrays;

public class ProxySettings {

  private final String host;
  private final int port;
  private final String schema;
  private final String user;
  private final String pass;

  public ProxySettings(String host, int port, String schema, String user, String pass) {
    this.host = host;
    this.port = port;
    this.schema = schema;
    this.user = user;
    this.pass = pass;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getSchema() {
    return schema;
  }

  public String getUser() {
    return user;
  }

  public String getPass() {
    return pass;
  }

  public boolean requiresAuth() {
    return user != null;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ProxySettings)) {
      return false;
    }
    ProxySettings other = (ProxySettings) o;
    return Arrays.equals(new Object[]{host, port, schema, user, pass}, new Object[]{other.host, other.port, other.schema, other.user, other.pass});
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[]{host, port, schema, user, pass});
  }

  @Override
  public String toString() {
    return schema + "://" + host + ":" + port;
  }
}
