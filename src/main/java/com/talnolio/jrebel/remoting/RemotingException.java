/*
 * Defines the runtime exception for remote-server synchronization failures, tying each failure to
 * an ErrorCode whose fixed text is the default message. fromServerResponse turns a server's error
 * name and text into an exception, falling back to ERR_UNKNOWN, and rewrites missing-project
 * messages into a warning that names the project ID. The stored server version and the code's
 * isNonAgentResponse flag together decide shouldShowUpgradeWarning.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.RemotingClient;

import org.apache.commons.lang3.StringUtils;

public class RemotingException extends RuntimeException {

  private static final Logger log = Logger.getInstance();

  /**
   * The single %s receives the project ID extracted by replaceHashMessage or
   * replaceMissingIdMessage.
   */
  private static final String MISSING_MODULE_WARNING_PATTERN =
      "Warning: Cannot find a project with ID '%s' on this remote server. " +
      "Maybe it is not deployed, or project's ID in rebel-remote.xml is different on the server.";

  private static final long serialVersionUID = 1L;

  /**
   * fromServerResponse decodes server error names with valueOf on these constants, so renaming a
   * constant changes which server errors are recognised.
   */
  public enum ErrorCode {

    ERR_UNKNOWN_REBEL_ID("Cannot find project on the remote server. Possible reasons: " +
      "project not deployed, incorrect project ID in rebel-remote.xml."),
    ERR_UNKNOWN_REBEL_HASH("Cannot find project on the remote server. Possible reasons: " +
      "project not deployed, incorrect project ID in rebel-remote.xml."),
    ERR_SIGNATURE_ERROR("Signature rejected."),
    ERR_SIGNATURE_INVALID("Signature rejected."),
    ERR_OLD_VERSION("JRebel version on the remote server out of date. Update JRebel on the remote server."),
    ERR_CANNOT_SAVE_FILE("Cannot save file."),

    /**
     * A true second argument sets isNonAgentResponse, which makes shouldShowUpgradeWarning false
     * for this code whatever the server version.
     */
    ERR_IO_EXCEPTION("Server did not respond.", true),
    ERR_COMMIT_FAILED("Failed to commit changes to the remote server."),
    ERR_UPLOAD_FAILED("Failed to upload files to the remote server."),
    ERR_ROLLBACK_FAILED("Rollback failed."),
    ERR_MISSING_VERSION("Client Version is required in the header"),
    ERR_INCORRECT_PASSWORD("Remote password not matching on server."),
    ERR_MISSING_SESSION_ID("Missing session ID."),
    ERR_MISSING_DEPLOYMENT_ID("Remote server did not return a deploymentId."),
    ERR_MISSING_TRANSACTION_ID("Remote server did not return a transactionId."),
    ERR_ENCRYPTION_NOT_ENABLED("Synchronization failed: remote server does not have encryption enabled."),
    ERR_AUTHORISATION_REQUIRED("Synchronization failed: remote server requires password."),
    ERR_HTTPAUTH_REQUIRED("Remote server requires http authorization.", true),
    ERR_PROXY_AUTH_REQUIRED("Proxy authentication required", true),
    ERR_NO_VALID_LICENSE("No valid license."),
    ERR_DUPLICATE_DEPLOYMENT_ID("Detected duplicate remote rebel id on server."),

    ERR_UPGRADE_NEEDED("JRebel agent on remote server out of date! " +
        "The JRebel agent on remote server is not compatible with your IDE plugin. " +
        "Upgrade to the latest JRebel version on the remote server."),

    ERR_UNKNOWN("Unknown response. It is possible that remote server support is not activated on the server.", true),

    CRYPTO_EXCEPTION("Handshake failed."),

    NO_REMOTING("JRebel remote server did not respond. " +
        "The remote server has to be started with the JVM argument: -Drebel.remoting_plugin=true.", true),
    IO_EXCEPTION("Unexpected IO exception.", true),
    CONNECTION_FAILURE("Failure connecting with server", true),
    REBEL_REMOTE_PARSE_FAIL("Failed to parse rebel-remote.xml."),
    REBEL_REMOTE_SAVE_FAIL("Failed to save rebel-remote.xml."),
    INVALID_URL("JRebel remote server URL is not defined.", true),
    HTTP_CLIENT_INIT_ERROR("Cannot initialize HTTP Client.", true),
    ERR_SKIPPING_TRANSACTION("Skipping synchronization to server due to previous errors"),
    ERR_PROTOCOL_ERROR("Synchronization failed: communication error. Check JRebel log for details.")
    ;

    private final String message;
    private final boolean isNonAgentResponse;

    ErrorCode(String message) {
      this(message, false);
    }

    ErrorCode(String message, boolean isNonAgentResponse) {
      this.message = message;
      this.isNonAgentResponse = isNonAgentResponse;
    }

    @Override
    public String toString() {
      return message;
    }

    /**
     * SyncOperation uses this to drop not-found-project failures from mixed-result notifications.
     */
    public boolean isMissingModuleError() {
      return ERR_UNKNOWN_REBEL_ID.equals(this) || ERR_UNKNOWN_REBEL_HASH.equals(this);
    }

    private boolean isNonAgentResponse() {
      return isNonAgentResponse;
    }
  }

  private ErrorCode errorCode;

  /**
   * Null when built through the ErrorCode-only constructor or either Throwable constructor.
   */
  private String serverVersion;

  public RemotingException(ErrorCode errorCode) {
    this(errorCode, errorCode.toString(), (String) null);
  }

  public RemotingException(ErrorCode errorCode, String customMessage) {
    this(errorCode, errorCode.toString(), customMessage);
  }

  private RemotingException(ErrorCode errorCode, String displayMessage, String serverVersion) {
    super(displayMessage);
    this.errorCode = errorCode;
    this.serverVersion = serverVersion;
  }

  public RemotingException(ErrorCode errorCode, Throwable cause) {
    super(errorCode.toString(), cause);
    this.errorCode = errorCode;
  }

  public RemotingException(ErrorCode errorCode, String customMessage, Throwable cause) {
    super(customMessage, cause);
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public String getServerVersion() {
    return serverVersion;
  }

  /**
   * A null or unrecognised error name gives ERR_UNKNOWN, and blank server text keeps the code's
   * own text. For example, ERR_UNKNOWN_REBEL_ID with "module 'shop' was not found" yields the
   * warning filled with shop, while FOO with " boom " yields ERR_UNKNOWN with message boom.
   */
  public static RemotingException fromServerResponse(String errorName, String longErrorMessage, String serverVersion) {
    ErrorCode errorCode = null;
    if (errorName != null) {
      try {
        errorCode = ErrorCode.valueOf(errorName);
      } catch (IllegalArgumentException e) {
        // unknown error name, falls back to ERR_UNKNOWN below
      }
    }
    if (errorCode == null) {
      errorCode = ErrorCode.ERR_UNKNOWN;
    }

    String errorMessage = longErrorMessage;
    if (errorMessage == null || errorMessage.trim().isEmpty()) {
      return new RemotingException(errorCode, errorCode.toString(), serverVersion);
    }
    if (errorCode.equals(ErrorCode.ERR_UNKNOWN_REBEL_HASH) ) {
      errorMessage = replaceHashMessage(errorMessage);
    }
    else if (errorCode.equals(ErrorCode.ERR_UNKNOWN_REBEL_ID)) {
      errorMessage = replaceMissingIdMessage(errorMessage);
    }
    return new RemotingException(errorCode, errorMessage.trim(), serverVersion);
  }

  protected static String replaceHashMessage(String msg) {
    // Keeps only the lowercase alphanumeric token between "hash " and " was"; when nothing
    // matches, the whole message comes back unchanged and becomes the lookup key.
    String hash = msg.replaceAll(".*hash ([a-z0-9]+) was.*", "$1");
    log.trace("Got msg: " + msg + " hash: " +  hash + " remoteId: " + RemotingClient.getRemoteIdForHash(hash));
    // The text is rewritten only when RemotingClient maps the hash to a remote ID; otherwise the
    // server text stays.
    if (RemotingClient.getRemoteIdForHash(hash) != null) {
      return String.format(MISSING_MODULE_WARNING_PATTERN, RemotingClient.getRemoteIdForHash(hash));
    }
    else{
      return msg;
    }
  }

  protected static String replaceMissingIdMessage(String msg) {
    // (?s) lets the match span line breaks; the greedy prefix picks the last "module '", and the
    // reluctant group stops at the next "' was".
    String remoteId = msg.replaceAll("(?s).*module '(.*?)' was.*", "$1");
    log.trace("Got msg: " + msg + " remoteId: " + remoteId);
    // An unchanged string means no match, and a blank ID such as from "module '' was" is not worth
    // naming, so both keep the server text.
    if (!remoteId.trim().isEmpty() && !remoteId.equals(msg)) {
      return String.format(MISSING_MODULE_WARNING_PATTERN, remoteId);
    }
    else {
      return msg;
    }
  }

  /**
   * True when StringUtils.isBlank finds no version and the code is not flagged non-agent; a
   * fromServerResponse ERR_UNKNOWN_REBEL_ID with null version gives true, while IO_EXCEPTION never
   * does.
   */
  public boolean shouldShowUpgradeWarning() {
    return StringUtils.isBlank(serverVersion) && !errorCode.isNonAgentResponse();
  }
}
