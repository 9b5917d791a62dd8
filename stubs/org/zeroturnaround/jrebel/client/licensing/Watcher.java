/*
 * Stand-in for the JRebel client's licence watcher (JRebel licensing is not rebuilt here).
 * It reports no licence: nothing in the library sets a status, only a test's own call may.
 */
package org.zeroturnaround.jrebel.client.licensing;

public class Watcher {

  private static volatile LicensingStatus lastLicensingStatus;

  public static LicensingStatus getLastLicensingStatus() {
    return lastLicensingStatus;
  }

  /** For tests only. */
  public static void setLastLicensingStatusForTests(LicensingStatus status) {
    lastLicensingStatus = status;
  }
}
