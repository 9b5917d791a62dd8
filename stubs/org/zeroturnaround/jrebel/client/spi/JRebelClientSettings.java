/*
 * Stand-in for the JRebel client SDK's settings (the maker's SDK is not available here).
 * Proxy settings come from the JVM's standard http(s).proxyHost / http(s).proxyPort properties.
 */
package org.zeroturnaround.jrebel.client.spi;

import java.net.URL;

import org.zeroturnaround.jrebel.client.hostenv.ProxySettings;

public class JRebelClientSettings {

  public enum Product {
    ECLIPSE, INTELLIJ, NETBEANS
  }

  private volatile Product product = Product.INTELLIJ;

  public ProxySettings getProxySettings(URL url) {
    if (url == null) {
      return null;
    }
    String scheme = url.getProtocol();
    String host = System.getProperty(scheme + ".proxyHost");
    if (host == null || host.isEmpty()) {
      return null;
    }
    int port = Integer.getInteger(scheme + ".proxyPort", "https".equals(scheme) ? 443 : 80);
    return new ProxySettings(host, port, "http", null, null);
  }

  public Product getProduct() {
    return product;
  }

  public void setProduct(Product product) {
    this.product = product;
  }
}
