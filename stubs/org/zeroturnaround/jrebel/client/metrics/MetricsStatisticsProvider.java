/*
 * Stand-in for the JRebel client's metrics statistics provider (the maker's SDK is not available here).
 */
package org.zeroturnaround.jrebel.client.metrics;

public class MetricsStatisticsProvider {

  private static final MetricsStatisticsProvider instance = new MetricsStatisticsProvider();

  public static MetricsStatisticsProvider getInstance() {
    return instance;
  }
}
