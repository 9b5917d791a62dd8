/*
 * Turns bytes into standard padded Base64 text with java.util.Base64, in one line.
 */
package com.talnolio.jrebel.remoting.util;

import java.util.Base64;

public class Base64Encoder {

  private Base64Encoder() {
  }

  public static String encode(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }
}
