/*
 * Tracks one synchronization run across remote servers: callers raise and lower a shared work
 * counter, and the first increment and the return to zero bracket the run. At the end it gathers
 * transactions from every registered server, reports duplicate deployment IDs, shows one summary
 * notification whose form depends on how many distinct transactions took part, and records reload
 * metrics when some successful transaction changed files. Listeners hear of the start and the end,
 * and the settings decide whether pure-success notifications appear.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.ls.LicenseServerStatistics;
import com.talnolio.jrebel.remoting.metrics.RemotingMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

public class SyncOperation {

  protected static final String SYNC_COMPLETE_TITLE = "JRebel synchronization complete";
  protected static final String SYNC_FAIL_TITLE = "JRebel synchronization failed";
  /**
   * Appended to failure and mixed-result messages, so notification text is HTML, which is also why
   * listed entries are joined with <br>.
   */
  private static final String CHECK_LOG = "<a href=\"openRemotingConsole\">Check the log for details.</a>";
  private static final Logger log = Logger.getInstance();

  /**
   * Copy-on-write lets listeners and servers be added while a notification pass iterates; each
   * pass sees the snapshot taken when it began.
   */
  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
  private final SyncOperationSettings settings;
  /**
   * Outstanding units of work; zero or below counts as finished.
   */
  private AtomicInteger workCount = new AtomicInteger();
  private CopyOnWriteArrayList<RemoteServer> servers = new CopyOnWriteArrayList<RemoteServer>();

  //metrics
  private long beginTimeInMs;
  /**
   * Set when work returns to zero and read by sendReloadStats in that same pass, so the stored
   * sync time spans from the matching first increment.
   */
  private long totalTimeInMs;

  public SyncOperation(SyncOperationSettings settings) {
    this.settings = settings;
  }

  public static abstract class Listener {
    public void started() {
    }

    public void statusTextUpdated(String newStatusText) {
    }

    public void finished() {
    }
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  public boolean hasFinished() {
    return workCount.get() <= 0;
  }

  public void incrementWork() {
    // Only the step from zero to one starts a run, so work added while busy neither resets the
    // start time nor re-notifies listeners; after a run ends, the next increment starts a new one.
    if (workCount.incrementAndGet() == 1) {
      //metrics
      beginTimeInMs = System.currentTimeMillis();

      notifySyncStatusChange(true);
    }
  }

  public void decrementWork() {
    int remainingWork = workCount.decrementAndGet();
    // Only reaching exactly zero ends the run. An extra decrement drives the count negative, which
    // is logged without a second finish, and the next increment then reaches zero rather than one,
    // so no run starts until the count climbs back.
    if (remainingWork == 0) {
      //metrics
      totalTimeInMs = System.currentTimeMillis() - beginTimeInMs;
      log.info("Synchronization took " + totalTimeInMs + " ms in total.");
      notifySyncStatusChange(false);
    }
    if (remainingWork < 0) {
      log.debug("Error: Remote sync work count miscalculated: " + remainingWork);
    }
  }

  /**
   * On finish, the summary notification and metrics are handled before listeners' finished
   * callbacks run.
   */
  private void notifySyncStatusChange(boolean isStarted) {
    if (!isStarted) {
      List<Transaction> allTransactions = new ArrayList<Transaction>();
      List<Transaction> failedTransactions = new ArrayList<Transaction>();
      // Keyed by server name or URL, so servers sharing that name are merged into one entry and
      // one notification.
      Map<String, List> duplicateIds = new HashMap<String, List>();
      for (RemoteServer server : servers) {
        allTransactions.addAll(server.getAllTransactions());
        failedTransactions.addAll(server.getFailedTransactions());
        if (server.getProjectsWithDuplicateDeploymentIDs().size() > 0) {
          String serverName =  server.getServerConf().getNameOrUrl();
          if (duplicateIds.containsKey(serverName)) {
            duplicateIds.get(serverName).addAll(server.getProjectsWithDuplicateDeploymentIDs());
          }
          else {
            duplicateIds.put(serverName, server.getProjectsWithDuplicateDeploymentIDs());
          }
        }
      }

      log.trace("Finished syncOp with " + failedTransactions.size() + " out of " +
          allTransactions.size() + " transactions failing");

      showNotificationDuplicateIDs(duplicateIds);

      sendNotification(allTransactions, failedTransactions);

      sendReloadStats(allTransactions, failedTransactions);
    }

    // Each listener is isolated: an exception is logged and the remaining listeners still run.
    for (Listener listener : listeners) {
      try {
        if (isStarted) {
          listener.started();
        } else {
          listener.finished();
        }
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  private void showNotificationDuplicateIDs(Map<String, List> duplicateIds) {
    for (String serverName: duplicateIds.keySet()) {
      RemotingNotifier.showRemoteServerDuplicateDeploymentDetected(serverName, duplicateIds.get(serverName));
    }
  }

  public void addServer(RemoteServer server) {
    servers.add(server);
  }

  public List<Transaction> findAllTransactions() {
    List<Transaction> result = new ArrayList<Transaction>();
    for (RemoteServer server : servers) {
      result.addAll(server.getAllTransactions());
    }
    return result;
  }

  public List<Transaction> findFailedTransactions() {
    List<Transaction> result = new ArrayList<Transaction>();
    for (RemoteServer server : servers) {
      result.addAll(server.getFailedTransactions());
    }
    return result;
  }

  void sendNotification(final List<Transaction> allTransactions, final List<Transaction> failedTransactions) {
    List<TransactionInfo> failedTransactionInfos = transactionsToTransactionInfos(failedTransactions);
    List<TransactionInfo> allTransactionInfos = transactionsToTransactionInfos(allTransactions);

    // Drop missing module errors when only some of several transactions failed
    boolean isUserActionInvolved = allTransactionInfos.size() > 1 && !failedTransactionInfos.isEmpty() && failedTransactionInfos.size() < allTransactionInfos.size();

    // Example: three transactions, one failing with ERR_UNKNOWN_REBEL_ID, leave two infos and no
    // failures, so a success notification follows; a lone failed transaction, or all failing,
    // keeps its missing-module error.
    if (isUserActionInvolved) {
      failedTransactionInfos = excludeMissingModuleErrors(failedTransactionInfos);
      allTransactionInfos = excludeMissingModuleErrors(allTransactionInfos);
    }

    log.debug("Showing notification with result " + failedTransactionInfos.size() + " out of " +
        allTransactionInfos.size() + " transactions failing");

    // One info gets a detailed message, two to four are listed one per line, and more are
    // summarised as counts; an empty list takes the listed branch and, having no failures, reaches
    // the success path with empty text.
    if (allTransactionInfos.size() == 1) {
      showSingleTransactionNotification(allTransactionInfos.get(0));
    } else if (allTransactionInfos.size() <= 4) {
      showListedTransactionsNotification(allTransactionInfos, failedTransactionInfos);
    } else {
      showGroupedTransactionsNotification(allTransactionInfos, failedTransactionInfos);
    }
  }

  private List<TransactionInfo> excludeMissingModuleErrors(List<TransactionInfo> transactionInfos) {
    List<TransactionInfo> nonMissingTransactionInfos = new ArrayList<TransactionInfo>();
    for (TransactionInfo transactionInfo : transactionInfos) {
      RemotingException.ErrorCode errorCode = transactionInfo.getTransaction().getErrorCode();
      if (errorCode != null && errorCode.isMissingModuleError()) {
        log.trace(transactionInfo.getTransaction().getLoggingPrefix() + "Excluding missing module error from user notification");
      } else {
        nonMissingTransactionInfos.add(transactionInfo);
      }
    }
    return nonMissingTransactionInfos;
  }

  /**
   * A null exception means success; otherwise the exception's string form is embedded in the
   * message.
   */
  private void showSingleTransactionNotification(TransactionInfo transaction) {
    if (transaction.getException() == null) {
      showSuccessNotificationWithSettingsCheck(
              SYNC_COMPLETE_TITLE,
              String.format("Synchronization of %s to %s succeeded.", transaction.getProject(), transaction.getServer())
      );
    } else {
      RemotingNotifier.createSingleErrorNotification(
              SYNC_FAIL_TITLE,
              String.format("Synchronization of %s to %s failed: %s", transaction.getProject(), transaction.getServer(), transaction.getException())
      );
    }
  }

  private void showListedTransactionsNotification(List<TransactionInfo> allTransactions, List<TransactionInfo> failedTransactions) {
    StringBuilder message = new StringBuilder();
    Iterator<TransactionInfo> transactionIter = allTransactions.iterator();
    while (transactionIter.hasNext()) {
      TransactionInfo t = transactionIter.next();
      if (t.getException() == null) {
        message.append(String.format("OK: %s to %s", t.getProject(), t.getServer()));
      } else {
        message.append(String.format("Failed: %s to %s", t.getProject(), t.getServer()));
      }
      if (transactionIter.hasNext()) {
        message.append("<br>");
      }
    }
    // Success-only lists go through the settings check; failures mixed with successes give a
    // warning under the completion title, and only a list where every transaction failed gives an
    // error.
    if (failedTransactions.isEmpty()) {
      showSuccessNotificationWithSettingsCheck(
              SYNC_COMPLETE_TITLE,
              message.toString()
      );
    } else {
      message.append("<br><br>").append(CHECK_LOG);
      if (allTransactions.size() == failedTransactions.size()) {
        RemotingNotifier.createSingleErrorNotification(
                SYNC_FAIL_TITLE,
                message.toString()
        );
      } else {
        RemotingNotifier.createSingleWarningNotification(
                SYNC_COMPLETE_TITLE,
                message.toString()
        );
      }
    }
  }

  private void showGroupedTransactionsNotification(List<TransactionInfo> allTransactions, List<TransactionInfo> failedTransactions) {
    if (failedTransactions.isEmpty()) {
      showSuccessNotificationWithSettingsCheck(
              SYNC_COMPLETE_TITLE,
              String.format("All %d transactions succeeded.", allTransactions.size())
      );
    } else {
      // Example: six transactions with two failures read "4 of 6 transactions succeeded." plus the
      // log link, shown as a warning.
      String message = String.format("%d of %d transactions succeeded. %s",
              allTransactions.size() - failedTransactions.size(), allTransactions.size(), CHECK_LOG);
      if (allTransactions.size() == failedTransactions.size()) {
        RemotingNotifier.createSingleErrorNotification(
                SYNC_FAIL_TITLE,
                message
        );
      } else {
        RemotingNotifier.createSingleWarningNotification(
                SYNC_COMPLETE_TITLE,
                message
        );
      }
    }
  }

  /**
   * Only pure-success notifications depend on the settings; warnings and errors are always
   * created.
   */
  private void showSuccessNotificationWithSettingsCheck(String title, String content) {
    if (settings.shouldShowSuccessNotification()) {
      RemotingNotifier.createSingleSuccessNotification(title, content);
    } else {
      log.debug("not showing success notification due to settings");
    }
  }

  /**
   * Deduplicates through TransactionInfo equality in a HashSet, so the returned order does not
   * follow the servers' order and listed messages may appear in any order.
   */
  private List<TransactionInfo> transactionsToTransactionInfos(List<Transaction> transactions) {
    Set<TransactionInfo> transactionInfos = new HashSet<TransactionInfo>();
    for (Transaction transaction : transactions) {
      if (!transactionInfos.add(new TransactionInfo(transaction))) {
        log.debug("Skipped duplicate TransactionInfo for " + transaction.getProject().getName());
      }
    }
    return new ArrayList<TransactionInfo>(transactionInfos);
  }

  /**
   * Metrics are recorded only when not every transaction failed and at least one transaction
   * without an exception changed or removed files; a successful sync with zero changed and zero
   * removed files records nothing.
   */
  void sendReloadStats(List<Transaction> allTransactions, List<Transaction> failedTransactions) {
    boolean hasChanges = false;
    if (failedTransactions.size() < allTransactions.size()) {
      for (Transaction t : allTransactions) {
        if (!t.hasException() && (t.getChangedFilesSize() > 0 || t.getRemovedFilesSize() > 0)) {
          hasChanges = true;
          break;
        }
      }
    }
    if (hasChanges) {
      //metrics
      RemotingMetrics.SyncCounter.increaseSyncCount();
      RemotingMetrics.SyncTimer.storeSyncTime(totalTimeInMs);
      LicenseServerStatistics.getInstance().scheduleRemoteReloadEvent();
    }
  }

}
