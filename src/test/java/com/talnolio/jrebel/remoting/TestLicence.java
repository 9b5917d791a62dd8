/*
 * Installs a fixed licensing status through Watcher's test hook so syncs pass the licence check;
 * tests call it again after clearing the status.
 */
package com.talnolio.jrebel.remoting;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

/**
 * Gives the tests a licence through the licensing stand-in's test call.
 */
public class TestLicence {

  /**
   * Each call replaces the last status; every licence field answers with a fixed value.
   */
  public static void grant() {
    Watcher.setLastLicensingStatusForTests(new LicensingStatus(new Licensing.SDKLicenseInfo() {
      public String getEMail() {
        return "dev@example.com";
      }

      public String getLicenseeOrganization() {
        return "Example";
      }

      public String getOrderId() {
        return "1";
      }

      public String getUid() {
        return "uid";
      }
    }));
  }
}
