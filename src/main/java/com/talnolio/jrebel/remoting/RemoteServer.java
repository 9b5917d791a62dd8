/*
 * Validates a server configuration and queues sync transactions on an executor. That executor is
 * shared by every instance whose URL reduces to the same root. scheduleSync raises the
 * SyncOperation's work count before queuing, and the task lowers it in finally, so the count
 * balances on skips and on unexpected errors. Each completed or skipped transaction is recorded,
 * and failures are also kept separately. A connection failure cancels queued work on the shared
 * executor. A duplicate-deployment-id error records the project name.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.util.TransactionExecutor;
import com.talnolio.jrebel.remoting.util.UriUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

/*
 * Remote server.
 * 
 * Each instance represents a configured remote server and schedules synchronization
 * transactions to it, keeping track of all and of failed transactions.
 */
public class RemoteServer {
    private static final Logger log = Logger.getInstance();
    /**
     * Static and shared across instances; it is emptied only by clearExecutors.
     */
    private static final Map<URI, TransactionExecutor> executors = new HashMap<URI, TransactionExecutor>();
    private final RemoteServerConfiguration serverConf;
    private final TransactionExecutor transactionExecutor;
    /**
     * Getters hand out these live lists rather than copies, and the executor task appends to them.
     */
    private CopyOnWriteArrayList<Transaction> failedTransactions = new CopyOnWriteArrayList<Transaction>();
    private CopyOnWriteArrayList<Transaction> allTransactions = new CopyOnWriteArrayList<Transaction>();
    private List<String> duplicatedDeploymentIDs = new CopyOnWriteArrayList<String>();
    private boolean isUpgradeNotificationShown = false;

    public RemoteServer(RemoteServerConfiguration serverConf) {
        this.serverConf = serverConf;
        // Validation runs before the executor lookup, so getUrl is never called on a null
        // configuration.
        if (this.serverConf == null || !this.serverConf.isValid()) {
            throw new IllegalArgumentException("Invalid remote server configuration");
        }
        this.transactionExecutor = getOrCreateExecutor(this.serverConf.getUrl());
    }

    public void scheduleSync(final Project project, final SyncOperation syncOperation) {
        final Transaction transaction = new Transaction(project, serverConf);
        // Incrementing before execute keeps the operation counted as busy while the task waits in
        // the queue.
        syncOperation.incrementWork();
        transactionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Once the executor is in error state, later tasks fail fast with
                    // ERR_SKIPPING_TRANSACTION and never contact the server.
                    if (transactionExecutor.isInErrorState()) {
                        transaction.setException(new RemotingException(RemotingException.ErrorCode.ERR_SKIPPING_TRANSACTION));
                        allTransactions.add(transaction);
                        failedTransactions.add(transaction);
                        log.info(transaction.getLoggingPrefix() + "Skipping transaction because of previous connection errors");
                        return;
                    }
                    transaction.synchronize();
                    // The transaction is recorded in the full list before the exception check, so
                    // failures appear in both lists.
                    allTransactions.add(transaction);
                    if (transaction.hasException()) {
                        failedTransactions.add(transaction);
                        Throwable e = transaction.getException();
                        if (e instanceof RemotingException) {
                            RemotingException re = (RemotingException)e;
                            if (RemotingException.ErrorCode.CONNECTION_FAILURE.equals(re.getErrorCode())) {
                                log.info(transaction.getLoggingPrefix() + "Got connection error during transaction, cancelling future transactions in current operation");
                                // The executor is shared per root URI, so this also cancels queued
                                // work scheduled by other instances for the same root.
                                transactionExecutor.cancelAll();
                            }
                            // The flag is per instance, so the out-of-date notice shows at most
                            // once per RemoteServer.
                            if (re.shouldShowUpgradeWarning() && !isUpgradeNotificationShown) {
                                isUpgradeNotificationShown = true;
                                RemotingNotifier.showRemoteServerOutOfDateError(String.valueOf(serverConf.getUrl()));
                            }
                            if (RemotingException.ErrorCode.ERR_DUPLICATE_DEPLOYMENT_ID.equals(re.getErrorCode())) {
                                duplicatedDeploymentIDs.add(project.getName());
                            }
                        }
                    }
                } catch (Throwable e) {
                    // If synchronize itself throws, the transaction is logged but recorded in
                    // neither list.
                    log.error(transaction.getLoggingPrefix() + "Unexpected exception from synchronizing");
                    log.error(e);
                } finally {
                    // Runs on every path, including the skip return, so each increment is matched.
                    syncOperation.decrementWork();
                }
            }
        });
    }

    /*
     * Creates a new executor for URL or returns existing one (with same base).
     */
    private static TransactionExecutor getOrCreateExecutor(URI url) {
        // Falls back to the full URL when no root can be derived.
        URI key = UriUtil.reduceToRootPath(url);
        if (key == null) {
            key = url;
        }
        // Creates the executor lazily on first use of a key; later lookups return the same
        // instance.
        if (executors.get(key) == null) {
            executors.put(key, new TransactionExecutor());
        }
        return executors.get(key);
    }

    /*
     * Cleans up executor cache.
     */
    public static void clearExecutors() {
        // Instances that already exist keep their executors; only servers constructed afterwards
        // get new ones.
        executors.clear();
    }

    public List<Transaction> getFailedTransactions() {
        return failedTransactions;
    }

    public List<Transaction> getAllTransactions() {
        return allTransactions;
    }

    public List<String> getProjectsWithDuplicateDeploymentIDs() {
        return duplicatedDeploymentIDs;
    }

    public RemoteServerConfiguration getServerConf() {
        return serverConf;
    }
}
