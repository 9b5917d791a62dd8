/*
 * Stand-in for the IDE's notification balloons (the IDE is not available here):
 * each notification is printed as one line on standard output.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.List;

public class RemotingNotifier {

  public static void createSingleSuccessNotification(String title, String content) {
    show("SUCCESS", title, content);
  }

  public static void createSingleWarningNotification(String title, String content) {
    show("WARNING", title, content);
  }

  public static void createSingleErrorNotification(String title, String content) {
    show("ERROR", title, content);
  }

  public static void showRemoteServerOutOfDateError(String serverUrl) {
    show("ERROR", "JRebel remote server out of date", "Update JRebel on the remote server " + serverUrl + ".");
  }

  public static void showRemoteServerDuplicateDeploymentDetected(String serverName, List projects) {
    show("ERROR", "Duplicate remote module IDs on " + serverName, "Set unique IDs in rebel-remote.xml of " + projects + ".");
  }

  private static void show(String kind, String title, String content) {
    System.out.println("[" + kind + "] " + title + ": " + content);
  }
}
