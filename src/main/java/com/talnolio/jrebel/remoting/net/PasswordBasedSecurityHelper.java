/*
 * Derives keys from a password with the PKCS#12 scheme over SHA-256. generateAESCipher draws a new
 * random salt, derives an HMAC key and an AES key from it, and stores the salt and MAC key on the
 * instance. getSalt and getMacKey read those stored values, so they only work after
 * generateAESCipher, and each new cipher replaces both. generateHMAC signs data followed by body
 * with HMAC-SHA256, using whatever key is passed in.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.crypto.AESCipher;
import com.talnolio.jrebel.remoting.log.Logger;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

public final class PasswordBasedSecurityHelper {
	
	private static final Logger log = Logger.getInstance();
	
	public static final int KDF_ITER_COUNT = 50 * 1000;
	
	private final String password;
	private byte[] salt;
	private KeyParameter macKey;
	
	public PasswordBasedSecurityHelper(String password) {
		this.password = password;
	}
	
	public AESCipher generateAESCipher() {
		SHA256Digest digest = new SHA256Digest();

		// The salt is as long as a SHA-256 digest, 32 bytes, so getSalt returns 64 hex characters.
		salt = new byte[digest.getByteLength()];
		
		try {
			SecureRandom srnd = SecureRandom.getInstance("SHA1PRNG");
			srnd.nextBytes(salt);
		} catch (NoSuchAlgorithmException e) {
			Random rnd = new Random();
			rnd.nextBytes(salt);
		}
		
		PKCS12ParametersGenerator pGen = new PKCS12ParametersGenerator(digest);
		pGen.init(PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray()), salt, KDF_ITER_COUNT);

		SHA256Digest macDigest = new SHA256Digest();

		long t0 = System.currentTimeMillis();
		// Sizes are in bits: 8 times 32 bytes asks for a 256-bit key. The MAC and AES keys share
		// password, salt and iteration count, but PKCS#12 derives MAC material under its own ID,
		// so the two keys differ.
		macKey = (KeyParameter) pGen.generateDerivedMacParameters(8 * macDigest.getByteLength());
		long t1 = System.currentTimeMillis();
		log.debug("MAC key generation took " + (t1 - t0) + " ms");

		// KEY_SIZE is multiplied by 8 here, so it is read as a size in bytes.
		KeyParameter aesKey = (KeyParameter) pGen.generateDerivedParameters(8 * AESCipher.KEY_SIZE);

		return new AESCipher(aesKey.getKey());
	}
	
	public String getSalt() {
		return Hex.toHexString(salt);
	}

	public KeyParameter getMacKey() {
		return macKey;
	}

	public String generateHMAC(byte[] data, byte[] body, KeyParameter macKey) throws IOException {
		// A null body is treated as empty, so the MAC then covers the data alone.
		if (body == null) {
			body = new byte[0];
		}
		byte[] dataAndBody = Arrays.concatenate(data, body);
		
		SHA256Digest digest = new SHA256Digest();
		HMac mac = new HMac(digest);
		mac.init(macKey);
		mac.update(dataAndBody, 0, dataAndBody.length);
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		
		// The 32-byte MAC comes back as 64 lowercase hex characters.
		return Hex.toHexString(out);
	}
}
