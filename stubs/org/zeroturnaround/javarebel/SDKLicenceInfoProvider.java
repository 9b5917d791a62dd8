/*
 * Stand-in for the JRebel SDK's licence info provider (the maker's SDK is not available here).
 */
package org.zeroturnaround.javarebel;

public interface SDKLicenceInfoProvider {
  Licensing.SDKLicenseInfo getLicenceInfo();
}
