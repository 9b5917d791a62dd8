package com.talnolio.jrebel.remoting.util;

import java.net.URI;
import java.net.URISyntaxException;

import org.jetbrains.annotations.Nullable;

public class UriUtil {

  private UriUtil() {
  }

  /**
   * @return scheme://host[:port]/ of the URI, null when it has no scheme or host
   */
  @Nullable
  public static URI reduceToRootPath(@Nullable URI uri) {
    // Opaque URIs such as mailto: have no host and give null.
    if (uri == null || uri.getScheme() == null || uri.getHost() == null) {
      return null;
    }
    try {
      return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), "/", null, null);
    } catch (URISyntaxException e) {
      return null;
    }
  }
}
