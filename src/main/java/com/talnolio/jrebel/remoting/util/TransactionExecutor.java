package com.talnolio.jrebel.remoting.util;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the transactions to one server, one at a time in the order they were scheduled.
 * After {@link #cancelAll()} it is in error state: the queued transactions see it and skip themselves.
 */
public class TransactionExecutor implements Executor {

  private final ThreadPoolExecutor executor;

  private volatile boolean inErrorState = false;

  public TransactionExecutor() {
    executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "JRebel remote transaction");
        thread.setDaemon(true);
        return thread;
      }
    });
    executor.allowCoreThreadTimeOut(true);
  }

  @Override
  public void execute(Runnable task) {
    executor.execute(task);
  }

  public boolean isInErrorState() {
    return inErrorState;
  }

  public void cancelAll() {
    inErrorState = true;
  }
}
