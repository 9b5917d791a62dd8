/*
 * Stand-in for the JRebel SDK's usage-report message (the maker's SDK is not available here).
 */
package org.zeroturnaround.javarebel.reporting.model;

public interface ReportMessage {
  String toJson();
}
