/*
 * Stand-in for the JRebel client SDK's adapter, which the IDE plug-in gets from the maker's SDK
 * (not available here). Hands out the client log and the client settings.
 */
package org.zeroturnaround.jrebel.client.spi;

import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelClientAdapter {

  private static final JRebelClientAdapter instance = new JRebelClientAdapter();

  private final JRebelClientSettings clientSettings = new JRebelClientSettings();

  public static JRebelClientAdapter getInstance() {
    return instance;
  }

  public Log getLogger(Class<?> clazz) {
    return new Log(clazz.getName());
  }

  public JRebelClientSettings getClientSettings() {
    return clientSettings;
  }
}
