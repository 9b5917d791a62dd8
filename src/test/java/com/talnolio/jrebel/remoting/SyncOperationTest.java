/*
 * Tests the summary SyncOperation.sendNotification prints to standard output after synchronizing
 * projects to one server. Transactions for projects p0, p1 and so on are built against the
 * "staging" server, and the first ones are marked failed with the given codes. The printed text is
 * captured and compared, covering the single-transaction wording, the quiet success of
 * build-triggered syncs, severity levels, listing against counting of several transactions, and
 * the dropping of missing-project errors.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.example.FolderProject;
import com.talnolio.jrebel.example.InMemoryIde;
import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SyncOperationTest {

  private final InMemoryIde ide = new InMemoryIde();
  private final RemoteServerConfiguration server = new RemoteServerConfiguration("staging", URI.create("http://127.0.0.1:1/"));

  /** Transactions of projects p0, p1, ...; the given ones failed with the given codes. */
  private List<Transaction> transactions(int count, ErrorCode... failures) {
    List<Transaction> transactions = new ArrayList<Transaction>();
    for (int i = 0; i < count; i++) {
      // Each transaction gets its own in-memory module named by its index, so messages can be told
      // apart by project name.
      Transaction transaction = new Transaction(new FolderProject(ide.addModule("p" + i), new File(".")), server);
      // Failures go to the first transactions in order; e.g. count 3 with one code fails p0 and
      // leaves p1 and p2 successful.
      if (i < failures.length) {
        transaction.setException(new RemotingException(failures[i]));
      }
      transactions.add(transaction);
    }
    return transactions;
  }

  private static String notification(SyncOperationSettings settings, List<Transaction> all) {
    // Failed transactions are picked by hasException and passed together with the full list.
    List<Transaction> failed = new ArrayList<Transaction>();
    for (Transaction transaction : all) {
      if (transaction.hasException()) {
        failed.add(transaction);
      }
    }
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      new SyncOperation(settings).sendNotification(all, failed);
    } finally {
      // Restored in finally so a failing call does not leave System.out redirected for later
      // tests; the captured text is trimmed.
      System.setOut(stdout);
    }
    return printed.toString().trim();
  }

  private String notification(int count, ErrorCode... failures) {
    return notification(new SyncOperationSettings(), transactions(count, failures));
  }

  @Test
  public void oneTransactionIsToldByName() {
    assertEquals("[SUCCESS] JRebel synchronization complete: Synchronization of p0 to staging succeeded.", notification(1));
    assertEquals("[ERROR] JRebel synchronization failed: Synchronization of p0 to staging failed: " + ErrorCode.ERR_COMMIT_FAILED,
        notification(1, ErrorCode.ERR_COMMIT_FAILED));
    // A successful sync started by a build prints nothing, unless it is also marked as manual.
    assertEquals("", notification(new SyncOperationSettings().setSyncOnBuild(true), transactions(1)));
    assertEquals("[SUCCESS] JRebel synchronization complete: Synchronization of p0 to staging succeeded.",
        notification(new SyncOperationSettings().setSyncOnBuild(true).setManualSync(true), transactions(1)));
  }

  @Test
  public void upToFourTransactionsAreListedAndMoreAreCounted() {
    // One of three failing gives a WARNING that lists each transaction as Failed or OK.
    String someFailed = notification(3, ErrorCode.ERR_COMMIT_FAILED);
    assertTrue(someFailed, someFailed.startsWith("[WARNING] JRebel synchronization complete: "));
    assertTrue(someFailed, someFailed.contains("Failed: p0 to staging") && someFailed.contains("OK: p2 to staging"));
    // When every transaction fails the level is ERROR.
    assertTrue(notification(2, ErrorCode.ERR_COMMIT_FAILED, ErrorCode.CONNECTION_FAILURE).startsWith("[ERROR] "));

    // With five transactions the summary counts them instead of listing them: two failures give "3
    // of 5".
    assertTrue(notification(5, ErrorCode.ERR_COMMIT_FAILED, ErrorCode.CONNECTION_FAILURE)
        .startsWith("[WARNING] JRebel synchronization complete: 3 of 5 transactions succeeded. "));
    assertEquals("[SUCCESS] JRebel synchronization complete: All 5 transactions succeeded.", notification(5));
  }

  @Test
  public void missingModuleErrorsAreDroppedOnlyWhenSomeOfSeveralFail() {
    // A missing-project error is dropped when another transaction succeeds, so only p1 is
    // reported.
    assertEquals("[SUCCESS] JRebel synchronization complete: Synchronization of p1 to staging succeeded.",
        notification(2, ErrorCode.ERR_UNKNOWN_REBEL_ID));
    // Alone, or when all transactions fail with missing-project codes, the error still shows as
    // ERROR.
    assertTrue(notification(1, ErrorCode.ERR_UNKNOWN_REBEL_ID).startsWith("[ERROR] "));
    assertTrue(notification(2, ErrorCode.ERR_UNKNOWN_REBEL_HASH, ErrorCode.ERR_UNKNOWN_REBEL_ID).startsWith("[ERROR] "));
  }
}
