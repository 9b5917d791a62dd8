/*
 * Collects sync times in one shared list guarded by the instance lock: storeSynctime appends,
 * getSyncTimes returns a copy, and cleanStats empties the list.
 */
package com.talnolio.jrebel.remoting.metrics;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the synchronization times until the stats have been sent.
 */
public class RemoteSyncStatsStore {

  private static final RemoteSyncStatsStore instance = new RemoteSyncStatsStore();

  private final List<Long> syncTimes = new ArrayList<Long>();

  public static RemoteSyncStatsStore getInstance() {
    return instance;
  }

  public synchronized void storeSynctime(long syncTime) {
    syncTimes.add(syncTime);
  }

  public synchronized List<Long> getSyncTimes() {
    // Returns a copy, so later stores and clears never change a list already handed out.
    return new ArrayList<Long>(syncTimes);
  }

  public synchronized void cleanStats() {
    syncTimes.clear();
  }
}
