/*
 * Watches the configured directories by polling. A daemon thread wakes every 750 ms, asks each
 * MonitoredDirectory for its changed files and forwards each one as an event through the inherited
 * listener dispatch. A directory modified within the last 250 ms is skipped until a later pass, so
 * bursts of writes settle first. Disposing stops the loop and disposes every monitored directory.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.FSController;
import com.talnolio.jrebel.remoting.fsobserver.FSFolderObserver;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.MonitoredDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Watches directories for changes on IntelliJ IDEA.
 */
public class IntellijFSObserver extends FSFolderObserver {

  private final static Log log = JRebelClientAdapter.getInstance().getLogger(IntellijFSObserver.class);

  // 750 ms
  private static final int SCANNING_DELAY_IN_MS = 750;

  // 250 ms
  private static final int WAIT_SINCE_MODIFIED_IN_MS = 250;

  private final List<MonitoredDirectory> directories = new ArrayList<MonitoredDirectory>();
  
  /**
   * Volatile so the scanner thread sees the false written by dispose and leaves its loop.
   */
  private volatile boolean run = true;

  public IntellijFSObserver(@NotNull FSController controller, @NotNull Configuration configuration) {
    super(controller, configuration, true);
    for (File file : observedFolders) {
      try {
        // A directory that cannot be monitored is logged and left out, and the rest are still
        // watched.
        directories.add(new MonitoredDirectory(file, this));
      } catch (Exception e) {
        log.error("Could not monitor dir " + file, e);
      }
    }
    
    // Started last so the thread only sees a fully built directory list.
    initChangeScanner();
  }

  private void initChangeScanner() {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        while(run) {
          for (MonitoredDirectory directory: directories) {
            triggerListeners(directory);
          }
          
          try {
            Thread.sleep(SCANNING_DELAY_IN_MS);
          } catch (InterruptedException e) {
            log.error(e);
            Thread.currentThread().interrupt();
          }
        }
      }
    });
    // As a daemon, the scanner does not keep the JVM running.
    thread.setDaemon(true);
    thread.start();
  }

  protected void triggerListeners(MonitoredDirectory directory) {
    // skip directories that were modified too recently
    long earliestScanTime = directory.getLastModifiedTimestamp() + WAIT_SINCE_MODIFIED_IN_MS;
    if (earliestScanTime > System.currentTimeMillis()) {
      return;
    }
    
    List<ActionPair> changedFiles = directory.getChangedFiles();
    for (ActionPair pair : changedFiles) {
      fireListeners(pair.getFile(), pair.getOpType());
    }
  }
  
  @Override
  public void dispose() {
    super.dispose();
    
    this.run = false;
    
    for (MonitoredDirectory directory: directories) {
      directory.dispose();
    }
    
  }
  
  public boolean isIgnored(File file) {
    // The same file is checked against both the ignored file names and the ignored folder names.
    return controller.isFileIgnorable(file) || controller.isFolderIgnorable(file);
  }

}
