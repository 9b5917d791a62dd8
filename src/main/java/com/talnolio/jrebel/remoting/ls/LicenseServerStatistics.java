/*
 * Counts pending remote reload events in one shared instance. The atomic counter lets any thread
 * record an event without locking, and nothing here ever lowers or resets it.
 */
package com.talnolio.jrebel.remoting.ls;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Usage events for the licence server's report.
 */
public class LicenseServerStatistics {

  private static final LicenseServerStatistics instance = new LicenseServerStatistics();

  private final AtomicInteger pendingRemoteReloadEvents = new AtomicInteger();

  public static LicenseServerStatistics getInstance() {
    return instance;
  }

  public void scheduleRemoteReloadEvent() {
    pendingRemoteReloadEvents.incrementAndGet();
  }

  public int getPendingRemoteReloadEvents() {
    return pendingRemoteReloadEvents.get();
  }
}
