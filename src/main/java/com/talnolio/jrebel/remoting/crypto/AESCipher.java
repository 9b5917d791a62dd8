/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS7 padding through Bouncy Castle,
 * using the instance's own copy of a caller-supplied key. Each encrypt call draws a fresh random
 * IV and writes it in front of the ciphertext. Decrypt reads those first 16 bytes back as the IV,
 * so the two methods work as a pair. Static helpers make random keys and IVs from a shared
 * SHA1PRNG instance. Bouncy Castle crypto failures surface as RemotingException.
 */
package com.talnolio.jrebel.remoting.crypto;

import com.talnolio.jrebel.remoting.RemotingException;

import java.security.SecureRandom;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class AESCipher {
  /**
   * 32 bytes gives a 256-bit AES key.
   */
  public static final int KEY_SIZE = 32;
  private static final int IV_SIZE = 16;
  private static final SecureRandom secureRandom;
  static {
    SecureRandom tmpSecureRandom = null;
    try {
      tmpSecureRandom = SecureRandom.getInstance("SHA1PRNG");
    } catch (Exception e) {
      // ignore
    }
    secureRandom = tmpSecureRandom;
  }
  
  public static byte[] generateKey() {
    byte[] keyBytes = new byte[KEY_SIZE];
    secureRandom.nextBytes(keyBytes);
    return keyBytes;
  }
  
  public static byte[] generateIV() {
    byte[] iv = new byte[IV_SIZE];
    secureRandom.nextBytes(iv);
    return iv;
  }
  
  private final byte[] key;
  
  public AESCipher(byte[] key) {
    // Copying means later changes to the caller's array do not alter this cipher's key.
    this.key = new byte[key.length];
    System.arraycopy(key, 0, this.key, 0, key.length);
  }
  
  public byte[] encrypt(byte[] in) {
    try {
      final byte[] iv = generateIV();
      final ParametersWithIV cipherParameters = new ParametersWithIV(new KeyParameter(key), iv);
      final PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
      cipher.init(true, cipherParameters);
      final byte[] result = process(cipher, in);
      // the IV is prepended to the ciphertext
      byte[] prependedResult = new byte[result.length + IV_SIZE];
      System.arraycopy(iv, 0, prependedResult, 0, IV_SIZE);
      System.arraycopy(result, 0, prependedResult, IV_SIZE, result.length);
      return prependedResult;
    } catch (CryptoException ce) {
      throw new RemotingException(RemotingException.ErrorCode.CRYPTO_EXCEPTION, ce);
    }
  }

  public byte[] decrypt(byte[] in) {
    try {
      byte[] iv = new byte[IV_SIZE];
      // The input must hold at least IV_SIZE bytes, since a shorter array makes this length
      // negative.
      byte[] data = new byte[in.length - IV_SIZE];
      System.arraycopy(in, 0, iv, 0, IV_SIZE);
      System.arraycopy(in, IV_SIZE, data, 0, data.length);
      final ParametersWithIV cipherParameters = new ParametersWithIV(new KeyParameter(key), iv);
      final PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
      cipher.init(false, cipherParameters);
      return process(cipher, data);
    } catch (CryptoException ce) {
      throw new RemotingException(RemotingException.ErrorCode.CRYPTO_EXCEPTION, ce);
    }
  }
  
  private byte[] process(PaddedBufferedBlockCipher cipher, byte[] input) throws CryptoException {
    // getOutputSize can overestimate when decrypting, because the padding is stripped only in
    // doFinal, so the buffer is trimmed to the bytes actually written.
    final byte[] output = new byte[cipher.getOutputSize(input.length)];
    int outputLength = cipher.processBytes(input, 0, input.length, output, 0);
    outputLength += cipher.doFinal(output, outputLength);
    final byte[] result = new byte[outputLength];
    System.arraycopy(output, 0, result, 0, outputLength);
    return result;
  }

}
