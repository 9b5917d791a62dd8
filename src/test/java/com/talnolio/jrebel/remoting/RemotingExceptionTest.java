/*
 * Tests how RemotingException.fromServerResponse turns a server's error code, message and agent
 * version into an error code, a user message and an upgrade flag. Messages about a missing project
 * are rewritten to name the project, also when the server only sent a hash that was registered
 * with RemotingClient; unknown codes and blank messages fall back to the code's own text.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.net.RemotingClient;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RemotingExceptionTest {

  private static final String MISSING_SHOP = "Warning: Cannot find a project with ID 'shop' on this remote server. "
      + "Maybe it is not deployed, or project's ID in rebel-remote.xml is different on the server.";

  @Test
  public void missingModuleMessagesNameTheModule() {
    // The server's message names module 'shop', and the exception replaces it with the
    // MISSING_SHOP warning.
    RemotingException byId = RemotingException.fromServerResponse("ERR_UNKNOWN_REBEL_ID", "Project with module 'shop' was not found", "1.0");
    assertEquals(ErrorCode.ERR_UNKNOWN_REBEL_ID, byId.getErrorCode());
    assertEquals(MISSING_SHOP, byId.getMessage());

    String hash = RSAHelper.getSha1("shop");
    // Registers the SHA-1 hash of "shop" so a hash-only answer can be traced back to the project
    // id.
    RemotingClient.insertHashForRemoteId(hash, "shop");
    RemotingException byHash = RemotingException.fromServerResponse("ERR_UNKNOWN_REBEL_HASH", "Project with hash " + hash + " was not found", "1.0");
    assertEquals(MISSING_SHOP, byHash.getMessage());

    String unknownHashMessage = "Project with hash " + RSAHelper.getSha1("blog") + " was not found";
    // A hash that was never registered leaves the server's message unchanged.
    assertEquals(unknownHashMessage, RemotingException.fromServerResponse("ERR_UNKNOWN_REBEL_HASH", unknownHashMessage, "1.0").getMessage());
  }

  @Test
  public void unknownOrEmptyAnswersFallBackToTheCodesMessage() {
    // An unrecognized code string maps to ERR_UNKNOWN, and a null message falls back to that
    // code's text.
    RemotingException unknown = RemotingException.fromServerResponse("ERR_NEW_IN_FUTURE", null, "1.0");
    assertEquals(ErrorCode.ERR_UNKNOWN, unknown.getErrorCode());
    assertEquals(ErrorCode.ERR_UNKNOWN.toString(), unknown.getMessage());
    // A whitespace-only message counts as empty as well.
    assertEquals(ErrorCode.ERR_COMMIT_FAILED.toString(), RemotingException.fromServerResponse("ERR_COMMIT_FAILED", "  ", "1.0").getMessage());
  }

  @Test
  public void onlyAnAgentAnsweringWithoutVersionAsksForAnUpgrade() {
    // The upgrade warning appears only for ERR_OLD_VERSION when the answer carries no version; a
    // version or another code suppresses it.
    assertTrue(RemotingException.fromServerResponse("ERR_OLD_VERSION", null, null).shouldShowUpgradeWarning());
    assertFalse(RemotingException.fromServerResponse("ERR_OLD_VERSION", null, "1.0").shouldShowUpgradeWarning());
    assertFalse(new RemotingException(ErrorCode.CONNECTION_FAILURE).shouldShowUpgradeWarning());
  }
}
