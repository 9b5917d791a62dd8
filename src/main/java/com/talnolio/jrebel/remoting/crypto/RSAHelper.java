/*
 * Hashes a string's UTF-8 bytes with the Bouncy Castle SHA-1 digest and returns the 20-byte result
 * as hex text through IoUtil.
 */
package com.talnolio.jrebel.remoting.crypto;

import com.talnolio.jrebel.remoting.util.IoUtil;

import org.bouncycastle.crypto.digests.SHA1Digest;

public class RSAHelper {
  
  private RSAHelper() {
    // utility class
  }
  
  public static String getSha1(String text) {
    try {
      byte[] bytes = text.getBytes("UTF-8");
      SHA1Digest digester = new SHA1Digest();
      digester.update(bytes, 0, bytes.length);
      byte[] hashValue = new byte[digester.getDigestSize()];
      digester.doFinal(hashValue, 0);
      
      return IoUtil.toHex(hashValue);
    } catch (Exception e) {
      // Encoding and digest errors, and the NullPointerException from null text, are all rethrown
      // unchecked, so callers need no try block.
      throw new RuntimeException(e);
    }
  }

}
