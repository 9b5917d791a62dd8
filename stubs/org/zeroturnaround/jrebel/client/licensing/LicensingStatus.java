/*
 * Stand-in for the JRebel client's licensing status (JRebel licensing is not rebuilt here).
 */
package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.Licensing;

public class LicensingStatus {

  public final Licensing.SDKLicenseInfo license;

  public LicensingStatus(Licensing.SDKLicenseInfo license) {
    this.license = license;
  }
}
