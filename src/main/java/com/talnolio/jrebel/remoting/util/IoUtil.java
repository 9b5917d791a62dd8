/*
 * Static stream and encoding helpers: lowercase hex conversion, MD5 hashing of a whole stream,
 * quiet closing, Base64 of UTF-8 text, and gzip compression and decompression held in memory.
 * getHashAndClose builds on toHex and closeStream, and both gzip methods use copy, which moves
 * data in 8192-byte chunks without closing or flushing either stream.
 */
package com.talnolio.jrebel.remoting.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.Nullable;

public class IoUtil {

  /**
   * Hex digits indexed by nibble value, 0 to 15.
   */
  private static final char[] HEX = "0123456789abcdef".toCharArray();

  private IoUtil() {
  }

  public static String toHex(byte[] bytes) {
    char[] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      // The mask is needed because bytes are signed: byte -1 shifted right by 4 is still -1, and
      // masking with 0xf gives 15, so the byte becomes "ff".
      chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
      chars[2 * i + 1] = HEX[bytes[i] & 0xf];
    }
    return new String(chars);
  }

  /**
   * Reads two characters per byte, so a trailing odd character is ignored; "0aff" gives {10, -1},
   * the cast mapping 255 to -1, and a non-hex pair throws NumberFormatException.
   */
  public static byte[] fromHex(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

  /**
   * Reads the stream to its end and closes it.
   *
   * @return MD5 hash of the content in hex, null for a null stream
   */
  @Nullable
  public static String getHashAndClose(@Nullable InputStream in) throws IOException {
    if (in == null) {
      return null;
    }
    try {
      // Every Java platform must provide MD5, so a missing algorithm is rethrown unchecked rather
      // than declared.
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        md5.update(buffer, 0, read);
      }
      return toHex(md5.digest());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    } finally {
      // Closes the stream even when reading fails, and a close error does not replace the read
      // error.
      closeStream(in);
    }
  }

  /**
   * Accepts null and swallows close errors, so it can sit in a finally block without hiding the
   * exception that got there.
   */
  public static void closeStream(@Nullable Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException ignored) {
      }
    }
  }

  public static String encodeBase64(String text) {
    // Encoding as UTF-8 makes the result independent of the platform default charset.
    return Base64Encoder.encode(text.getBytes(StandardCharsets.UTF_8));
  }

  public static byte[] encodeGzip(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    GZIPOutputStream gzip = new GZIPOutputStream(bytes);
    try {
      copy(in, gzip);
    } finally {
      // Closing the gzip stream writes its trailer into the byte buffer, so the bytes are only
      // complete after this; the input stream stays open for its caller.
      gzip.close();
    }
    return bytes.toByteArray();
  }

  public static byte[] decodeGzip(byte[] content) throws IOException {
    // The constructor already reads the gzip header, so data that is not gzip fails here with an
    // IOException.
    GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(content));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      copy(gzip, bytes);
    } finally {
      closeStream(gzip);
    }
    return bytes.toByteArray();
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
  }
}
