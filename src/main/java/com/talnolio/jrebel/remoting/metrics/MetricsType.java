/*
 * Lists two kinds of metrics, IDENTIFY and STATS, with no further data.
 */
package com.talnolio.jrebel.remoting.metrics;

public enum MetricsType {
  IDENTIFY,
  STATS
}
