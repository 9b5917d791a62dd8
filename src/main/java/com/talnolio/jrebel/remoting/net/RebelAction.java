/*
 * A runnable that sends one file change, either an upload or a remote delete, through the
 * transaction's remoting client. run notifies listeners with fileUploadStarting first, then with
 * fileUploaded: true on an OK reply, false on a non-OK reply or any thrown error, after telling
 * the transaction of the failure. Equality and hashing rest only on the file, so an upload and a
 * delete of the same file compare equal.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.log.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A task to upload a resource to the remote agents.
 * 
 */
public class RebelAction implements Runnable {
	private static final Logger log = Logger.getInstance();

	public final OpType opType;
	
	public final RebelFile rebelFile;
	
	/**
	 * Must be set before run, which reads the listeners, client and logging prefix from it.
	 */
	public Transaction transaction;
	
	private static final AtomicInteger instanceCounter = new AtomicInteger();

	public RebelAction(RebelFile rebelFile, OpType opType) {
		this.rebelFile = rebelFile;
		this.opType = opType;
	}

	@Override
	public void run() {
		// The counter is shared by all instances, so each run gets its own number in the log
		// prefix.
		int idx = instanceCounter.incrementAndGet();
		Logger.setLogPrefix("[upload_" + idx + "] ");
		for (EventListener listener : transaction.getEventListeners()) {
			listener.fileUploadStarting(this);
		}
		log.debug(String.format("Sending %s request: '%s'", opType, rebelFile.getRemotePath()));
		
		try {
			if (opType == OpType.fileDeleted) {
				log.info(transaction.getLoggingPrefix() + "Deleting remote resource '" + rebelFile.getRemotePath() + "'");
			} else {
				log.info(transaction.getLoggingPrefix() + "Uploading resource '" + rebelFile.getSource().getPath() + "'");
			}
			RemotingClient.RemotingHttpResponse response = transaction.getRemotingClient().uploadFile(this);
			
			// A reply other than OK is turned into an exception so it takes the same failure path
			// as transport errors.
			if (!response.getRebelResponse().equals("OK")) {
				log.error("Failed to upload: Response code != OK; Response is " + 
						response.getResponseMessage());
				throw new RemotingException(RemotingException.ErrorCode.ERR_UPLOAD_FAILED);
			}
			
			for (EventListener listener : transaction.getEventListeners()) {
				listener.fileUploaded(this, true);
			}
		} catch (Throwable e) {
			transaction.notifyUploadFailure();
			log.error(String.format("%sError uploading resource: %s", transaction.getLoggingPrefix(), e.getMessage()));
			// With no message, the line above prints null, so the exception itself is logged as
			// well.
			if (e.getMessage() == null) {
				log.error(e);
			}
			for (EventListener listener : transaction.getEventListeners()) {
				listener.fileUploaded(this, false);
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}

		if (getClass() == obj.getClass()) {
			RebelAction remotingUpload = (RebelAction)obj;
		
			if(this.rebelFile != null && remotingUpload.rebelFile != null) {
				return this.rebelFile.equals(remotingUpload.rebelFile);
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return rebelFile.hashCode();
	}
	
	@Override
	public String toString() {
		return "RebelAction{" +
				 "opType=" + opType +
				 ", rebelFile='" + rebelFile + "' }";
		
	}
}
