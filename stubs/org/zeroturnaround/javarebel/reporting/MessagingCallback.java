/*
 * Stand-in for the JRebel SDK's usage-reporting callback (the maker's SDK is not available here).
 */
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public interface MessagingCallback {
  void callback(ReportMessage msg);
}
