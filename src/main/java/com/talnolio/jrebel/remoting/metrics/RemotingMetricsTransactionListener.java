/*
 * Throttles metrics reporting from finished transactions. Across all listener instances, at most
 * one identify query for the transaction's project starts per five-minute window, and only when a
 * RemotingMetrics instance exists.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.event.BaseEventListener;

import java.util.Collections;

public class RemotingMetricsTransactionListener extends BaseEventListener {

	private static final long MIN_REQUEST_INTERVAL = 1000L * 5 * 60; 
	
	private static final Object lock = new Object();
	private static long lastSendingTime = 0;
	
	private Transaction transaction;
	
	public RemotingMetricsTransactionListener(Transaction transaction) {
		this.transaction = transaction;
	}
	
	@Override
	public void finished(boolean success) {
		RemotingMetrics instance = RemotingMetrics.getInstance();
		if (instance != null) {
			// The check and the timestamp update share one static lock, so two transactions that
			// finish together cannot both pass. The query itself runs outside the lock.
			synchronized (lock) {
				if (System.currentTimeMillis() - lastSendingTime < MIN_REQUEST_INTERVAL) {
					return;
				} else {
					lastSendingTime = System.currentTimeMillis();
				}
			}

			instance.queryRemoteServersAndForwardMetrics(Collections.singletonList(transaction.getProject()), MetricsType.IDENTIFY);
		}
	}
}
