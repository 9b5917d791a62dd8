/*
 * Runs one synchronization of a project's changed files against a remote server. begin asks the
 * server to open a transaction and, when it answers SYNC_NEEDED, runs a full synchronization.
 * Changes are collected into two maps keyed by remote path. upload runs the queued RebelActions on
 * a thread pool, then commit or rollback closes the transaction depending on whether
 * notifyUploadFailure was called. synchronize() drives that whole order and stores any failure
 * instead of throwing, while registered EventListeners are notified at each stage; a per-project
 * hash cache keyed by source path decides whether a file counts as changed.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.event.BaseEventListener;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.io.Synchronizer;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.metrics.RemotingMetricsTransactionListener;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;
import com.talnolio.jrebel.remoting.net.RemotingClient;
import com.talnolio.jrebel.remoting.net.RemotingClient.RemotingHttpResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/** Executes commands against the remote server
 */
public class Transaction {

    
    private static final Logger log = Logger.getInstance();
    /**
     * Logger from the IDE client adapter, used here for server-error and synchronization-failure
     * messages; routine progress goes through the remoting Logger above.
     */
    private static final Log ideLog = JRebelClientAdapter.getInstance().getLogger(Transaction.class);

    /**
     * Size of the fixed pool that uploadList creates once per list, so at most five actions of one
     * list run at the same time.
     */
    private static final int NR_THREADS = 5;
    /**
     * Shared by all instances; each synchronize() call takes the next value for its log prefix, so
     * the third call on any instance logs with [tr_3].
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger();

    /**
     * Transaction id returned by the server in begin; stays null until begin gets past the
     * response-code checks.
     */
    private String id;
    private Project project;
 
    /**
     * Queued uploads keyed by the file's remote path, so one path holds at most one pending
     * action; upload sends these after the removed ones.
     */
    private final Map<String, RebelAction> changedFileMap;
    /**
     * Queued deletions keyed by remote path; only filled when deleteFilesOnSync is set.
     */
    private final Map<String, RebelAction> removedFileMap;
    private CancellationTrigger cancellationTrigger;
    private final Set<EventListener> listeners = new HashSet<EventListener>();

    /**
     * Failure stored by synchronize or uploadAndCommit; volatile so a thread other than the one
     * running the transaction sees the latest value.
     */
    private volatile Throwable failureException;

    private RemotingClient remotingClient;
    private final RemoteServerConfiguration remoteServer;
    private final boolean deleteFilesOnSync;
    /**
     * Starts true and is cleared by notifyUploadFailure; nothing in this class sets it back, so it
     * stays false for the rest of this instance.
     */
    private final AtomicBoolean listUploadSucceeded = new AtomicBoolean(true);

    /**
     * When remoteServer is null the project's single configured server is used, and
     * IllegalStateException is thrown if there is none. Two listeners are always attached: a
     * metrics listener and one that logs upload and total durations when a commit finishes.
     */
    public Transaction(Project project, RemoteServerConfiguration remoteServer) {
        this.project = project;
        if(remoteServer != null) {
            this.remoteServer = remoteServer;
        } else {
            this.remoteServer = project.getSingleRemoteServer();
            if(this.remoteServer == null)
                throw new IllegalStateException("Cannot begin transaction - no remote server configured");
        }
        this.remotingClient = new RemotingClient(this);
        this.changedFileMap = new HashMap<String, RebelAction>();
        this.removedFileMap = new HashMap<String, RebelAction>();

        this.addListener(new RemotingMetricsTransactionListener(this));
        // Timing listener: beginTime comes from transactionStarting, uploadBeginTime from
        // transactionUploadBegins, and both are reported only when finished(true) fires after a
        // successful commit.
        this.addListener(new BaseEventListener() {

            private long uploadBeginTime;
            private long beginTime;

            @Override
            public void transactionStarting() {
                beginTime = System.currentTimeMillis();
            }

            @Override
            public void transactionUploadBegins(Transaction tx) {
                uploadBeginTime = System.currentTimeMillis();
            }

            @Override
            public void finished(boolean commited) {
                if (commited) {
                    long completionTime = (System.currentTimeMillis() - uploadBeginTime);
                    log.info(getLoggingPrefix() + "Upload succeeded in " + completionTime + " ms. Transaction took " + (System.currentTimeMillis() - beginTime) + " ms.");
                }
            }
        });
        // Read once per transaction; decides whether deletions are queued at all and whether a
        // deleted file's entry is removed from the hash cache.
        deleteFilesOnSync = project.getDeleteFilesOnSync(this.remoteServer);
    }

    public String getId() {
        return id;
    }

    public Project getProject() {
        return project;
    }

    public void setCancellationTrigger(CancellationTrigger cancellationTrigger) {
        this.cancellationTrigger = cancellationTrigger;
    }

    /**
     * Final because the constructor calls it. Listeners live in a HashSet, so an equal listener
     * added twice is registered once and notification order is not fixed.
     */
    public final void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns the live set, not a copy, so changes made through it affect which listeners are
     * notified.
     */
    public Set<EventListener> getEventListeners() {
        return listeners;
    }

    /** Returns deploymentId for the current project and URL combination. */
    public String getDeploymentId() {
        return getProject().getDeploymentId(getUrl());
    }
    
    /** Sets deploymentId for the current project and URL combination. */
    public void setDeploymentId(String deploymentId) {
        getProject().setDeploymentId(deploymentId, getUrl());
    }

    public RemotingClient getRemotingClient() {
        return remotingClient;
    }

    public RemoteServerConfiguration getRemoteServer() {
        return remoteServer;
    }
    
    @Nullable
    public Throwable getException() {
        return failureException;
    }

    public boolean hasException() {
        return failureException != null;
    }

    /**
     * Only a RemotingException failure carries a code; any other stored throwable, or no failure
     * at all, gives null.
     */
    @Nullable
    public ErrorCode getErrorCode() {
        Throwable t = getException();
        if (t instanceof RemotingException) {
            return ((RemotingException) t).getErrorCode();
        } else {
            return null;
        }
    }

    /**
     * Order matters: the URL is checked before listeners hear transactionStarting, a non-empty
     * transaction id is required before a full synchronization runs, and transactionStarted fires
     * only after that. Any response other than OK or SYNC_NEEDED becomes a RemotingException.
     */
    public void begin() {
        RemotingHttpResponse resp;
        try {
            if (getUrl() == null) {
                throw new RemotingException(ErrorCode.INVALID_URL);
            }

            for (EventListener listener : listeners) {
                listener.transactionStarting();
            }

            log.info(getLoggingPrefix() + "Connecting to server to sync project");
            log.debug("session: " + getProject().getSessionId());

            resp = remotingClient.beginTransaction();

            String responseCode = resp.getRebelResponse();

            if (!"SYNC_NEEDED".equals(responseCode) && !"OK".equals(responseCode)) {
                // Duplicate deployment ids, the client-side license message under ERROR and
                // ERR_ENCRYPTION_NOT_ENABLED are mapped to their own errors; every other code
                // falls through to the generic report below.
                if ("ERR_DUPLICATE_DEPLOYMENT_ID".equals(responseCode)) {
                    log.error(getLoggingPrefix() + "Error: Multiple deployments on remote server have identical remote module IDs. Top-level module IDs should not match! " +
                            "Set module IDs to unique values by editing rebel-remote.xml in the IDE, then redeploy the module.");
                    throw new RemotingException(ErrorCode.ERR_DUPLICATE_DEPLOYMENT_ID, resp.getServerVersion());
                } else if ("ERROR".equals(responseCode) && "No valid license.".equals(resp.getResponseMessage())) {
                    log.error(getLoggingPrefix() + "Error: No valid license on IDE (client) side. Activate and try again.");
                    throw new RemotingException(ErrorCode.ERR_NO_VALID_LICENSE, resp.getServerVersion());
                } else if ("ERR_ENCRYPTION_NOT_ENABLED".equals(responseCode)) {
                    throw RemotingException.fromServerResponse(responseCode, resp.getResponseMessage(), resp.getServerVersion());
                }

                // Builds the logged text with <null> for a missing part, e.g. message "Denied" and
                // code "ERROR" give "Denied[ERROR]", and no message with no code gives
                // "<null>[<null>]".
                String message = resp.getResponseMessage() != null ? resp.getResponseMessage() : "<null>";
                message += responseCode != null ? "[" + responseCode + "]" : "[<null>]";
                ideLog.error(getLoggingPrefix() + "Server responded with an error: " + message);
                throw RemotingException.fromServerResponse(responseCode, resp.getResponseMessage(), resp.getServerVersion());
            }

            id = resp.getTransactionId();
            // An empty id is treated the same as a missing one.
            if (id == null || id.length() == 0) {
                log.error("Error: remote server did not return a transactionId");
                throw new RemotingException(ErrorCode.ERR_MISSING_TRANSACTION_ID);
            }

            log.debug("transactionId: " + id);

            // Only SYNC_NEEDED triggers the full synchronization; an OK response goes straight to
            // transactionStarted.
            if ("SYNC_NEEDED".equals(responseCode)) {
                log.info(getLoggingPrefix() + "Project requires full synchronization");
                synchronize(resp);
            }

            for (EventListener listener : listeners) {
                listener.transactionStarted();
            }
        } catch(RemotingException e) {
            String message = getLoggingPrefix() + "Synchronization failed! " + e.getMessage();
            ideLog.error(message);
            throw e;
        }
    }

    /**
     * Runs begin, collects the project's pending file actions, uploads, then commits or rolls
     * back. It never throws: any Throwable, including the ERR_UPLOAD_FAILED raised after a
     * rollback, is stored via setException for callers to read with getException. Unknown rebel
     * hash or id errors are logged at info level without a stack trace; everything else is logged
     * as an error.
     */
    public void synchronize() {
        Logger.setLogPrefix("[tr_" + instanceCounter.incrementAndGet() + "] ");
        try {
            begin();
            addFileActionsToTransaction();
            boolean listUploadSuccessful = upload();
            if(listUploadSuccessful) {
                commit();
            } else {
                // Rollback runs before the error is raised so the server drops the transaction and
                // the hash cache forgets the files that were queued for upload.
                rollback();
                throw new RemotingException(ErrorCode.ERR_UPLOAD_FAILED);
            }
        } catch (Throwable e) {
            boolean isFileMissing = false;
            if (e instanceof RemotingException) {
                RemotingException.ErrorCode errorCode = ((RemotingException) e).getErrorCode();
                if (RemotingException.ErrorCode.ERR_UNKNOWN_REBEL_HASH.equals(errorCode)
                    || RemotingException.ErrorCode.ERR_UNKNOWN_REBEL_ID.equals(errorCode)) {
                    isFileMissing = true;
                    log.info(getLoggingPrefix() + e.getMessage());
                }
            }

            if (!isFileMissing) {
                log.error(getLoggingPrefix() + "Synchronization failed! " + e.getMessage(), e);
            }
            setException(e);
        }
    }

    void setException(Throwable t) {
        this.failureException = t;
    }

    /**
     * Each FileAction goes through addFile(Source, OpType), so unmanaged, already-queued and
     * unchanged files are filtered out.
     */
    protected void addFileActionsToTransaction() {
        for (Project.FileAction action : project.getFilesForSync()) {
            addFile(action.src, action.opType);
        }
    }

    /**
     * Called from begin only on a SYNC_NEEDED answer. Stores the returned deployment id, logs the
     * upload directories, then lets Synchronizer turn the response body into actions and queues
     * each returned action directly, skipping the hash-cache check of addFile(Source, OpType); the
     * map keys are not used.
     */
    protected void synchronize(RemotingHttpResponse resp) {

        for (EventListener listener : listeners) {
            listener.synchronizationStarting();
        }

        String deploymentId = resp.getDeploymentId();
        // A null or empty deployment id aborts before any file is queued or any listener hears
        // synchronizationFinished.
        if (deploymentId == null || deploymentId.length() == 0) {
            log.error(getLoggingPrefix() + "Remote server did not return a deploymentId");
            throw new RemotingException(ErrorCode.ERR_MISSING_DEPLOYMENT_ID);
        }
        setDeploymentId(deploymentId);

        logUsedDirectories();

        Map<String, RebelAction> synchronizedFiles = Synchronizer.synchronize(this, resp.getResponseBody());
        for(Entry<String, RebelAction> entry : synchronizedFiles.entrySet()) {
            addFile(entry.getValue());
        }

        for (EventListener listener : listeners) {
            listener.synchronizationFinished();
        }
    }

    private void logUsedDirectories() {
        Configuration configuration = project.getConf();
        logDirPaths(configuration.getClassPaths());
        for(Link webpathLink : configuration.getWebPaths()) {
            logDirPaths(webpathLink.dirs);
        }
    }

    /**
     * Logs each directory for information only; e.g. a configured path "/classes" is logged as
     * "classes", and an empty path is logged as "".
     */
    private void logDirPaths(List<Dir> dirs) {
        for(Dir dir : dirs) {
            String dirPath = dir.getDirPath();
            // throw away the leading slash of the configured dir path
            if(dirPath.length() > 0 && dirPath.charAt(0) == '/')
                dirPath = dirPath.substring(1);
            log.info(getLoggingPrefix() + "Using directory '" + dirPath + "' for uploading");
        }
    }

    /**
     * Converts the configured URI on every call; returns null when none is configured or the
     * conversion throws MalformedURLException, which begin turns into ErrorCode.INVALID_URL.
     */
    public URL getUrl() {
        if (remoteServer.getUrl() != null) {
            try {
                return remoteServer.getUrl().toURL();
            } catch (MalformedURLException e) {
                log.warn("Failed to convert URI ["+remoteServer.getUrl()+"]");
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Decides whether a new event for an already-listed remote path is dropped; false means the
     * caller queues it, possibly after an older entry was cleared here. An add after a queued
     * delete drops the delete and returns false; a non-delete when an update is queued returns
     * false only if project.compare ranks the new file above the queued one, removing the old
     * update; any other repeat, including any delete for a listed path, returns true.
     */
    private boolean isAlreadyInList(RebelFile file, OpType op) {
        final String key = file.getRemotePath();

        if (removedFileMap.containsKey(key) || changedFileMap.containsKey(key)) {
            log.debug("File '" + key + "' is already in sync list");

            if (op == OpType.fileAdded && !changedFileMap.containsKey(key) && removedFileMap.containsKey(key)) {
                // drop the old 'delete' event, the file is added again
                log.debug("removing 'delete' event");
                removedFileMap.remove(key);
            } else if (op != OpType.fileDeleted && changedFileMap.containsKey(key)) {
                // an update is already queued; replace it if the new file compares greater
                RebelAction action = changedFileMap.get(key);
                if (project.compare(file, action.rebelFile) > 0) {
                    log.debug("removing 'modified' event");
                    changedFileMap.remove(key);
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns NOT_MANAGED when the configuration maps the source to no RebelFile,
     * ALREADY_IN_TRANSACTION per isAlreadyInList, NOT_CHANGED when the hash is null or equals the
     * cached one, and otherwise queues the action and returns OK. Deletions skip the hash check
     * and only clear the cache entry when deleteFilesOnSync is set.
     */
    public AddFileResult addFile(Source src, OpType op) {
        Configuration conf = project.getConf();

        RebelFile file = conf.getRebelFile(src);
        if (file == null) {
            log.debug("'" + src.getPath() + "' is not a managed resource");
            return AddFileResult.NOT_MANAGED;
        }

        if (isAlreadyInList(file, op)) {
            // already in list
            return AddFileResult.ALREADY_IN_TRANSACTION;
        }

        // we also need to skip the event if the resource is not changed
        Map<String, String> hashCache = project.getHashCache(getUrl());
        if (op == OpType.fileDeleted) {
            if (deleteFilesOnSync) {
                log.debug(String.format("File '%s' deleted, removing hash from hashcache", src.getPath()));
                hashCache.remove(src.getPath());
            }
        } else {
            String fileHash = src.getHash();
            // A source without a hash is never uploaded through this path.
            if (fileHash == null) {
                log.debug("Detected null hash for file '" + src.getPath() + "'");
                return AddFileResult.NOT_CHANGED;
            }
            String cachedHash = hashCache.get(src.getPath());
            if (fileHash.equals(cachedHash)) {
                log.debug("File '" + src.getPath() + "' is not modified, skipping upload");
                // not modified
                return AddFileResult.NOT_CHANGED;
            } else {
                log.debug(String.format("File hashes differ: fileHash=%s cached=%s", fileHash, cachedHash));
                // The cache is updated before the upload runs, so a later event with the same
                // content is skipped; rollback removes these entries again so the file is sent
                // next time.
                hashCache.put(src.getPath(), fileHash);
            }
        }

        addFile(new RebelAction(file, op));
        return AddFileResult.OK;
    }

    /**
     * Relies on RebelAction.equals over all queued values, so an equal action stored under another
     * remote path is also detected.
     */
    private boolean isFileAlreadyPresent(RebelAction rebelAction, Collection<RebelAction> values) {
        return rebelAction != null && values.contains(rebelAction);
    }

    /** Adds a single file to the Transaction for synchronization. Consider using the addFile(Source, OpType) method that checks if the file is indeed changed */
    private void addFile(RebelAction rebelAction) {
        // A delete needs no local source, but any other op must have one to be uploaded.
        if (rebelAction.rebelFile.getSource() == null && rebelAction.opType != OpType.fileDeleted) {
            log.error(getLoggingPrefix() + "Error: missing Source");
            throw new RemotingException(ErrorCode.IO_EXCEPTION);
        }

        // With deleteFilesOnSync off, deletions are dropped; listeners below still get fileAdded,
        // as they do for rejected duplicates.
        if (rebelAction.opType == OpType.fileDeleted) {
            if (deleteFilesOnSync) {
                if (!isFileAlreadyPresent(rebelAction, removedFileMap.values())) {
                    // put replaces any earlier action stored for the same remote path.
                    removedFileMap.put(rebelAction.rebelFile.getRemotePath(), rebelAction);
                } else {
                    log.debug("Rejected duplicated action to a removed file [" + rebelAction + ']');
                }
            }
        } else {
            if (!isFileAlreadyPresent(rebelAction, changedFileMap.values())) {
                changedFileMap.put(rebelAction.rebelFile.getRemotePath(), rebelAction);
            } else {
                log.debug("Rejected duplicated action to a modified file [" + rebelAction + ']');
            }
        }

        for (EventListener l : listeners) {
            l.fileAdded(rebelAction);
        }
    }

    /**
     * For callers that already ran begin and queued files. Unlike synchronize, a failed list
     * upload rolls back without storing an exception; only RemotingException is caught and stored,
     * while InterruptedException and other exceptions propagate.
     */
    public void uploadAndCommit() throws InterruptedException {
        try {
            boolean listUploadSuccessful = upload();

            if(listUploadSuccessful) {
                commit();
            } else {
                rollback();
            }
        } catch(RemotingException e) {
            log.error(getLoggingPrefix() + e.getMessage(), e);
            setException(e);
        }
    }

    /** Uploads supplied list of files to the remote server */
    protected boolean upload() throws InterruptedException {
        for (EventListener listener : listeners) {
            listener.transactionUploadBegins(this);
        }

        log.debug("Uploading removed files to " + getUrl());
        boolean success = uploadList(removedFileMap.values());

        log.debug("Uploading changed files");
        success &= uploadList(changedFileMap.values());
        
        return success;
    }

    /**
     * An empty list returns true without creating a pool. Each action gets a back-reference to
     * this transaction and runs as a Runnable; the result is the shared listUploadSucceeded flag,
     * so a failure in the removed list also makes the changed list report false. A cancel request
     * stops queued actions via shutdownNow, which also attempts to interrupt running ones, and
     * returns false.
     */
    private boolean uploadList(Collection<RebelAction> actions) throws InterruptedException {
        if(actions.size() == 0) {
            return true;
        }

        final ExecutorService es = Executors.newFixedThreadPool(NR_THREADS);

        for(RebelAction action : actions) {
            action.transaction = this;
            es.execute(action);
        }
        es.shutdown();

        while(true) {
            // The awaitTermination result is ignored and isTerminated is rechecked instead, so the
            // trigger is consulted about once a second.
            es.awaitTermination(1, TimeUnit.SECONDS);
            if(es.isTerminated()) {
                // the flag is cleared by notifyUploadFailure when an upload fails
                return listUploadSucceeded.get();
            } else if (cancellationTrigger != null && cancellationTrigger.isAborted()) {
                // simple polling for a cancel request
                break;
            }
        }

        List<Runnable> skippedUploads = es.shutdownNow();
        log.warn("Number of skipped files due to cancel request: " + skippedUploads.size());

        return false;
    }

    /**
     * A non-OK answer throws ERR_COMMIT_FAILED before any listener hears commited; on success each
     * listener gets commited(true) then finished(true), which is when the timing listener logs
     * durations.
     */
    protected void commit() {
        for (EventListener listener : listeners) {
            listener.commitStarting();
        }

        log.debug("Committing transaction");
        RemotingHttpResponse resp = remotingClient.commitTransaction();
        
        if (!resp.getRebelResponse().equals("OK")) {
            log.error(getLoggingPrefix() + "Failed to commit: " + resp.getResponseMessage());
            throw new RemotingException(ErrorCode.ERR_COMMIT_FAILED);
        }

        for (EventListener l : listeners) {
            l.commited(true);
            l.finished(true);
        }
    }
    
    /**
     * Listeners hear rollbackStarting first. The hash cache is cleared for queued changes before
     * the server call, so even a failed rollback leaves those files to be sent again; deletions
     * keep their cache state.
     */
    protected void rollback() {
        for (EventListener listener : listeners) {
            listener.rollbackStarting();
        }
        // the rolled back files are not on the server: forget their new hashes, so they are uploaded again
        Map<String, String> hashCache = project.getHashCache(getUrl());
        for (RebelAction action : changedFileMap.values()) {
            hashCache.remove(action.rebelFile.getSource().getPath());
        }
        
        log.warn(getLoggingPrefix() + "Rolling back transaction");
        RemotingHttpResponse resp = remotingClient.rollbackTransaction();
        String responseCode = resp.getRebelResponse();
        if (!responseCode.equals("OK")) {
            String msg = resp.getResponseMessage();
            // A null or empty message falls back to the response code in the log.
            if (msg == null || msg.length() == 0) {
                msg = responseCode;
            }
            log.error(getLoggingPrefix() + "Rollback failed: " + msg);
            throw new RemotingException(ErrorCode.ERR_ROLLBACK_FAILED);
        }

        for (EventListener l : listeners) {
            l.rolledBack(true);
            l.finished(false);
        }
    }
    
    /** 
     * @return number of files scheduled to be removed
     */
    protected int getRemovedFilesSize() {
        return removedFileMap.size();
    }
    /** 
     * @return number of files scheduled for upload/change
     */
    protected int getChangedFilesSize() {
        return changedFileMap.size();
    }

    /** The prefix starts with the project name to make logs easier to read */
    public final String getLoggingPrefix() {
        // Produces e.g. "[Project demo, server build-box] " with a trailing space so messages can
        // be appended directly.
        return String.format("[Project %s, server %s] ", getProject().getName(), getRemoteServer().getNameOrUrl());
    }

    /**
     * Once called, every list that finishes its uploads reports false for the rest of this
     * instance, so upload() returns false and the transaction is rolled back.
     */
    public void notifyUploadFailure() {
        listUploadSucceeded.set(false);
    }
}
