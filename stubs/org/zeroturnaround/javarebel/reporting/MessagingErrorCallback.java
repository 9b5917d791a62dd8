/*
 * Stand-in for the JRebel SDK's usage-reporting error callback (the maker's SDK is not available here).
 */
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public interface MessagingErrorCallback {
  void callback(ReportMessage msg, Exception e);
}
