/*
 * Computes the SHA-256 digest of a byte array, turning the checked missing-algorithm exception
 * into an unchecked one.
 */
package com.talnolio.jrebel.remoting.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digests {

  private Digests() {
  }

  /**
   * @return SHA-256 digest of the bytes
   */
  public static byte[] digest(byte[] bytes) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(bytes);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
