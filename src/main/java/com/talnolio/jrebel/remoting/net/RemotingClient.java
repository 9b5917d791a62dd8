/*
 * Builds and sends the HTTP requests that open, commit or roll back a remote transaction and
 * upload changed or deleted files, then turns each server reply into a header map and a body. When
 * the remote server uses password authentication, beginTransaction derives an AES cipher, salt and
 * MAC key once. Every later request on the same client then has its headers serialized and
 * encrypted, and its body gzipped before encryption, with a MAC over the encrypted bytes. Replies
 * are handled in the reverse order: decrypt, then gunzip. A static table remembers which hashed id
 * stands for which remote id.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.crypto.AESCipher;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.util.IoUtil;
import com.talnolio.jrebel.remoting.util.Base64Encoder;
import com.talnolio.jrebel.remoting.util.Digests;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;
import org.zeroturnaround.jrebel.client.hostenv.ProxySettings;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * One instance serves one Transaction, and its security fields are shared by every request it
 * sends.
 */
public class RemotingClient {

  private static final Logger log = Logger.getInstance();

  /**
   * Static, so it is shared by all clients, and it is only touched through the two synchronized
   * static methods below.
   */
  private static final Map<String, String> rebelHashesToRemoteIds = new HashMap<String, String>(); // maps rebelHash --> remoteId

  protected final Transaction transaction;

  protected final HttpClientHelper httpClient;

  /**
   * Only used to pick the number placed in the x-rebel-lsl header.
   */
  private final Random random = new Random();

  // Security related fields
    private AESCipher sharedKey;
    /**
     * These stay null until beginTransaction runs with server authentication on, and every null
     * check on sharedKey or salt below decides whether a request is encrypted.
     */
    private String salt;
    private KeyParameter macKey;
    /**
     * encryptHeaders stores the ciphertext here and the caller reads it back on the same thread to
     * build the MAC, so those two steps must stay in that order.
     */
    private final ThreadLocal<byte[]> encHeadersAsByteArray = new ThreadLocal<byte[]>();
    private PasswordBasedSecurityHelper helper;

    /**
     * Proxy settings are only looked up for logging here; the HTTP helper gets only the URL and
     * the basic-auth credentials.
     */
    public RemotingClient(Transaction transaction) {
        this.transaction = transaction;

        EnvironmentOptions options = transaction.getProject().getEnvironmentOptions();
        URL targetUrl = transaction.getUrl();
        ProxySettings proxySettings = JRebelClientAdapter.getInstance().getClientSettings().getProxySettings(targetUrl);
        if (options == null) {
            log.debug("Environment Opts is NULL");
        } else {
            log.debug("Environment Opts proxy settings for URL (" + targetUrl + "): " + proxySettings);
        }

        RemoteServerConfiguration remoteServerConf = transaction.getRemoteServer();
        // User and password are passed only when basic authentication is enabled, otherwise both
        // are null.
        httpClient = new HttpClientHelper(targetUrl,
                remoteServerConf.isUseHttpBasicAuthentication() ?
                        remoteServerConf.getHttpBasicAuthenticationUser() :
                        null,
                remoteServerConf.isUseHttpBasicAuthentication() ?
                        remoteServerConf.getHttpBasicAuthenticationPassword() :
                        null
        );
    }

  /**
   * This must run before the other requests, because it is where the shared key is set; without
   * it, later requests go out unencrypted.
   */
  public RemotingHttpResponse beginTransaction() {
      if (transaction.getRemoteServer().isUseServerAuthentication()) {
          log.debug("Using password security");
          calculateSharedKey(transaction.getRemoteServer().getServerAuthenticationPassword());
      } else {
          log.debug("Security is not enabled");
      }
    return sendTransactionCommand("begin");
  }

    /**
     * Salt, MAC key and cipher all come from one helper, which is also kept for generateHMAC.
     */
    private void calculateSharedKey(String password) {
        helper = new PasswordBasedSecurityHelper(password);
        sharedKey = helper.generateAESCipher();
        salt = helper.getSalt();
        macKey = helper.getMacKey();
    }

    public RemotingHttpResponse commitTransaction() {
    return sendTransactionCommand("commit");
  }

  public RemotingHttpResponse rollbackTransaction() {
    return sendTransactionCommand("rollback");
  }
  
  /**
   * Builds the plain header map, encrypts it when a key exists, and posts it with no body;
   * IOExceptions caught here come from reading the reply, since connection errors are already
   * converted in tryMakePostRequest.
   */
  private RemotingHttpResponse sendTransactionCommand(String action) { // begin, commit, rollback
    try {
      log.debug("Sending Transaction command: " + action);
      Project project = transaction.getProject();
        Map<String, String> headers = new HashMap<String, String>();
      
      // Required header
      headers.put("x-rebel-id", project.getConf().getRemoteId());
      headers.put("x-rebel-transaction", action); // begin | commit | rollback
      String deploymentId = transaction.getDeploymentId();
      // An absent deployment id is sent as an empty value rather than leaving the header out.
      if (deploymentId == null) deploymentId = "";
      headers.put("x-rebel-deploymentId", deploymentId);
      headers.put("x-rebel-sessionId", project.getSessionId());

      if (action.equals("commit") || action.equals("rollback")) {
        headers.put("x-rebel-transactionId", transaction.getId());
      }

      if (action.equals("begin")) {
        if (transaction.getProject().isUsingIDELicense()) {
          // Gives a number from 0 to 99 that is then nudged by one to carry parity, e.g. 37 stays
          // 37 without a license and becomes 38 with one, while 42 becomes 43 without a license.
          int randomNumber = random.nextInt(100);
          // Even number if the project has a license, odd number otherwise
          int lsl;
          if (transaction.getProject().hasLicense()) {
            lsl = randomNumber % 2 == 0 ? randomNumber : randomNumber + 1;
          } else {
            lsl = randomNumber % 2 == 0 ? randomNumber + 1 : randomNumber;
          }
          headers.put("x-rebel-lsl", String.valueOf(lsl));

          // The signature covers the lsl value and the session id, joined by a semicolon, e.g.
          // "38;" followed by the session id.
          String lslPre = headers.get("x-rebel-lsl") + ";" + headers.get("x-rebel-sessionId");
          String lslSig = Base64Encoder.encode(Digests.digest(lslPre.getBytes()));
          headers.put("x-rebel-sig", lslSig);

          // Because putAll runs after the lsl and sig headers, any of those keys in the project's
          // extra headers replace the values set above.
          Map<String, String> additionalHeaders = transaction.getProject().getAdditionalHeaders();
          if (additionalHeaders != null) {
            headers.putAll(additionalHeaders);
          }
        }

        // Additional headers for all cases
        headers.put("x-rebel-project-name", transaction.getProject().getName());
        EnvironmentOptions options = transaction.getProject().getEnvironmentOptions();
        if (options != null) {
          headers.put("x-rebel-version", options.getProperty(EnvironmentOptions.Property.PROPERTY_IDE_PLUGIN_VERSION));
        }
      }
        // After this, the plain map is replaced by one holding only the request flag, the hashed
        // id and the hex ciphertext, plus salt and MAC in clear.
        if (sharedKey != null) {
            // Encrypting headers
            headers = getEncryptedHeaders(headers);
            if (salt != null) {
                // Transaction commands carry no body, so the MAC is computed over the encrypted
                // header bytes alone.
                String mac = helper.generateHMAC(encHeadersAsByteArray.get(), null, macKey);
                headers.put("x-rebel-salt", salt);
                headers.put("x-rebel-mac", mac);
            }
        }
        HttpResponse httpResponse = tryMakePostRequest(headers);
        return new RemotingHttpResponse(httpResponse);
    } catch (IOException e) {
      log.error(transaction.getLoggingPrefix() + "Error occurred when sending the request to server: " + e.getMessage());
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }
  
  /**
   * Failures while sending are reported as CONNECTION_FAILURE, which keeps them apart from the
   * IO_EXCEPTION used for errors while reading the reply.
   */
  private HttpResponse tryMakePostRequest(Map<String, String> extraHeaders) {
      try {
        return httpClient.makePostRequest(extraHeaders, null);
      } catch (IOException e) {
        throw new RemotingException(RemotingException.ErrorCode.CONNECTION_FAILURE, e.getMessage(), e);
      }
  }

  /**
   * The real remote id travels only inside the encrypted headers; the plain x-rebel-id carries its
   * hash, and the hash-to-id pair is recorded for later lookup.
   */
  private Map<String, String> getEncryptedHeaders(Map<String, String> headers) {
        String remoteId = transaction.getProject().getConf().getRemoteId();
        // Calculate rebelHash
        String rebelHash = RSAHelper.getSha1(remoteId);

        // Recording only happens the first time a hash is seen, so repeated requests leave the
        // table unchanged.
        insertHashForRemoteId(rebelHash, remoteId);

        // Only the hashed id and the encrypted headers are sent in plain form
        String encryptedHeaders = encryptHeaders(headers);

        Map<String, String> map = new HashMap<String, String>();
        map.put("x-rebel-request", "true");
        map.put("x-rebel-id", rebelHash);
        map.put("x-rebel-headers", encryptedHeaders);

        return map;
    }

    /**
     * Uses Java serialization of the whole map, encrypts the bytes, keeps the ciphertext for the
     * MAC and returns it as hex.
     */
    private String encryptHeaders(Map<String, String> headers) {
        ObjectOutputStream out = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            out = new ObjectOutputStream(byteArrayOutputStream);
            out.writeObject(headers);
            out.close();
            byte[] bytes = byteArrayOutputStream.toByteArray();
            log.debug("serialized " + Hex.toHexString(bytes));
            encHeadersAsByteArray.set(sharedKey.encrypt(bytes));
            return IoUtil.toHex(encHeadersAsByteArray.get());
        } catch (IOException e) {
            log.error("Failed to encrypt headers: " + e.getMessage());
            throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
        }
    }

    /**
     * Additions and modifications send the gzipped file with its hash; deletions send headers
     * only, with a null body.
     */
    public RemotingHttpResponse uploadFile(RebelAction action) throws IOException {
        InputStream inStream = null;
        byte[] content = null;

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-rebel-id", transaction.getProject().getConf().getRemoteId());
        headers.put("x-rebel-path", action.rebelFile.getRemotePath());
        headers.put("x-rebel-restype", action.rebelFile.getResType().toString());
        headers.put("x-rebel-transactionId", transaction.getId());
        headers.put("x-rebel-sessionId", transaction.getProject().getSessionId());
        headers.put("x-rebel-deploymentId", transaction.getDeploymentId());

        // Any other op type sends no x-rebel-optype header at all.
        if (action.opType == OpType.fileAdded || action.opType == OpType.fileModified) {
            headers.put("x-rebel-optype", "add/change");
            headers.put("x-rebel-hash", action.rebelFile.getSource().getHash());
        } else if (action.opType == OpType.fileDeleted) {
            headers.put("x-rebel-optype", "delete");
        }

        HttpResponse httpResponse;
        try {
            if (action.opType != OpType.fileDeleted) {
                inStream = action.rebelFile.getSource().getInputStream();
                content = IoUtil.encodeGzip(inStream);
            }
            // The body is gzipped first and then encrypted, the order the response constructor
            // undoes by decrypting before gunzipping.
            if (sharedKey != null) {
                // Encrypting headers
                headers = getEncryptedHeaders(headers);
                if (content != null) {
                    content = sharedKey.encrypt(content);
                }
                if (salt != null) {
                    // For uploads the MAC covers both the encrypted headers and the encrypted
                    // body, so changing either breaks it.
                    String mac = helper.generateHMAC(encHeadersAsByteArray.get(), content, macKey);
                    headers.put("x-rebel-salt", salt);
                    headers.put("x-rebel-mac", mac);
                }
            }
            httpResponse = httpClient.makePostRequest(headers, content);
        } catch (IOException e) {
            log.error("Remoting - file upload failed: " + e.getMessage());
            throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
        } finally {
            IoUtil.closeStream(inStream);
        }
        return new RemotingHttpResponse(httpResponse);
    }

    /**
     * First mapping wins: a second call with the same hash but a different remote id is ignored.
     */
    public static synchronized void insertHashForRemoteId(String rebelHash, String remoteId) {
    if (getRemoteIdForHash(rebelHash) == null) {
      log.trace("Remote id " + remoteId + " has hash " + rebelHash);
      rebelHashesToRemoteIds.put(rebelHash, remoteId);
    }
  }

  public static synchronized String getRemoteIdForHash(String rebelHash) {
    return rebelHashesToRemoteIds.get(rebelHash);
  }

  /**
   * An inner class, so decryption uses the enclosing client's sharedKey; all header keys it
   * exposes are lower case.
   */
  public class RemotingHttpResponse {
    private Map<String, String> headers;
    private byte[] content;

    public RemotingHttpResponse(HttpResponse httpResponse) throws IOException {
      // An empty body is stored as null, so the decrypt and gunzip steps below are skipped for it.
      content = EntityUtils.toByteArray(httpResponse.getEntity());
      if (content.length == 0) {
        content = null;
      } else {
        log.debug("Content length: " + content.length);
      }
      headers = new HashMap<String, String>();
      // Header names are lower-cased so lookups match regardless of how the server cased them,
      // e.g. X-Rebel-Response is stored as x-rebel-response.
      for (HeaderIterator it = httpResponse.headerIterator(); it.hasNext();) {
        Header h = it.nextHeader();
        String name = h.getName();
        if (name != null) {
          name = name.toLowerCase();
        }
        headers.put(name, h.getValue());
      }
      log.debug("Raw Headers: "+headers.toString());
        // Only replies to an encrypted client are decrypted; a reply without x-rebel-headers keeps
        // its raw headers.
        if (sharedKey != null) {
            String encryptedHeaders = headers.get("x-rebel-headers");
            if (encryptedHeaders != null) {
                // The decrypted map replaces the raw headers entirely, so plain headers from the
                // reply are no longer reachable.
                headers = decryptHeaders(encryptedHeaders);
                headers = lowerCaseMapKeys(headers);
                log.debug("Decrypted Headers: "+headers.toString());
            }
            if (content != null) {
                try {
                    content = sharedKey.decrypt(content);
                } catch (DataLengthException e) {
                    // Content is left as received
                }
            }
        }
        // Every non-empty body is expected to be gzipped, whether or not it was encrypted.
        if (content != null) {
            try {
                content = IoUtil.decodeGzip(content);
            } catch (IOException e) {
                // This error text is treated as a reply from a server without remoting, and is
                // told apart from other read errors only by its message.
                if ("Not in GZIP format".equals(e.getMessage())) {
                    // Server does not contain remoting support
                    log.error("Unexpected response from server. Raw Headers: " + headers.toString());
                    logFirstKB(content);

                    // If the server still sent x-rebel-response, its code, message and version are
                    // used to build a more specific exception.
                    if (getRebelResponse() != null) {
                        throw RemotingException.fromServerResponse(getRebelResponse(), getResponseMessage(), getServerVersion());
                    }
                    throw new RemotingException(RemotingException.ErrorCode.NO_REMOTING);
                } else {
                    log.error("Remoting error: " + e.getMessage());
                    throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
                }
            }
        }
    }

        /**
         * Hex is turned into bytes, decrypted and deserialized; any failure, including a class
         * rejected by the filter, becomes IO_EXCEPTION.
         */
        @SuppressWarnings("unchecked")
        private Map<String, String> decryptHeaders(String encryptedHeaders) {
            ObjectInputStream is = null;
            try {
                byte[] bytes = IoUtil.fromHex(encryptedHeaders);
                byte[] plaintext = sharedKey.decrypt(bytes);
                is = new ObjectInputStream(new ByteArrayInputStream(plaintext)) {
                    // String values are written by Java serialization without a class descriptor,
                    // so only HashMap itself passes through this check.
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // the headers are a map of strings: no other class is read from the server's answer
                        if (!HashMap.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "not allowed in remoting headers");
                        }
                        return super.resolveClass(desc);
                    }
                };
                Map<String, String> headers = (Map<String, String>) is.readObject();
                is.close();
                return headers;
            } catch (Exception e) {
                log.error("Failed to decrypt headers: " + e.getMessage());
                throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
            }
        }

        /**
         * Copies at most 1024 bytes, e.g. a 300-byte body is logged whole while a 5000-byte one is
         * cut to its first 1024.
         */
        private void logFirstKB(byte[] content) {
      try {
        log.error("Unexpected response from server. First kilobyte of content:");
        byte[] firstKB = new byte[Math.min(1024, content.length)];
        System.arraycopy(content, 0, firstKB, 0, firstKB.length);
        log.debug(IoUtil.toHex(firstKB));
        log.error(new String(firstKB) + "\n");
      } catch (final Throwable t) {
      }
    }

        /**
         * Needed because decrypted headers keep the server's casing, unlike the raw ones lowered
         * in the constructor.
         */
        private Map<String, String> lowerCaseMapKeys(Map<String, String> map) {
            Map<String, String> lowerCaseHeaders = new HashMap<String, String>();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                if (key != null) {
                    key = key.toLowerCase();
                }
                lowerCaseHeaders.put(key, entry.getValue());
            }
            return lowerCaseHeaders;
        }
    
    public String getRebelResponse() {
      return headers.get("x-rebel-response");
    }
    
    /**
     * An absent or empty message falls back to the response code itself.
     */
    public String getResponseMessage() {
      String s = headers.get("x-rebel-responsemessage");
      if (s == null || s.length() == 0) {
        s = getRebelResponse();
      }
      return s;
    }

    public String getServerVersion() {
      return headers.get("x-rebel-version");
    }
    
    public String getTransactionId() {
      return headers.get("x-rebel-transactionid");
    }
    
    public String getDeploymentId() {
      return headers.get("x-rebel-deploymentid");
    }
    
    public String getRemotingVersion() {
      return headers.get("x-rebel-remotingversion");
    }
    
    /**
     * The requested name is lower-cased to match the stored keys, so lookups ignore case.
     */
    public String getHeader(String headerName) {
      if (headerName == null) return headers.get(null);
      return headers.get(headerName.toLowerCase());
    }
    
    public Map<String, String> getHeaders() {
      return headers;
    }
    
    public InputStream getResponseBody() {
      return new ByteArrayInputStream(content == null ? new byte[0] : content); // a new stream on each call, so the body can be read again
    }
  }
}
