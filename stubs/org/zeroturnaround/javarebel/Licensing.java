/*
 * Stand-in for the JRebel SDK's licensing types (the maker's SDK is not available here).
 */
package org.zeroturnaround.javarebel;

public class Licensing {

  public interface SDKLicenseInfo {
    String getEMail();

    String getLicenseeOrganization();

    String getOrderId();

    String getUid();
  }
}
