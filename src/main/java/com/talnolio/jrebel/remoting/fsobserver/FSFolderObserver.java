package com.talnolio.jrebel.remoting.fsobserver;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public abstract class FSFolderObserver {

  private final static Log log = JRebelClientAdapter.getInstance().getLogger(FSFolderObserver.class);

  /**
   * Listeners which are triggered when an event occurs.
   */
  private final List<FSEventListener> listeners = new ArrayList<FSEventListener>();

  /**
   * Set to true when {@link #dispose()} has been called.
   */
  protected final AtomicBoolean flagDisposed = new AtomicBoolean();
  /**
   * Directories which are being observed for changes.
   */
  protected final List<File> observedFolders;
  /**
   * true if observer is searching for changes also in sub-folders recursively.
   */
  protected final boolean recursive;

  protected final FSController controller;

  public FSFolderObserver(@NotNull FSController controller, @NotNull Configuration configuration, boolean recursive) {
    log.debug("[FS] Creating FSFolderObserver (" + getClass().getCanonicalName() + ") for " + configuration + " recursive=" + recursive);
    this.controller = controller;
    this.recursive = recursive;
    observedFolders = configuration.getDirectories();
  }

  /**
   * Has {@link #dispose()} already been called?
   */
  public boolean isDisposed() {
    return flagDisposed.get();
  }

  /**
   * Sets {@link #flagDisposed} to true and
   * disables all {@link #listeners listeners}.
   * The object may not be used after executing this.
   */
  public void dispose() {
    if (flagDisposed.compareAndSet(false, true)) {
      synchronized (listeners) {
        log.debug("[FS] Disposing FSFolderObserver (" + getClass().getCanonicalName() + ") for " + observedFolders);
      }
    }
  }

  /**
   * Register a listener. Listener is not added after object is disposed.
   */
  public void addFSEventListener(@NotNull FSEventListener listener) {
    if (!isDisposed()) {
      // if object has been disposed, don't register listeners
      synchronized (listeners) {
        listeners.add(listener);
      }
    }
  }

  /**
   * Unregister a listener.
   */
  public void removeFSEventListener(@NotNull FSEventListener listener) {
    if (!isDisposed()) {
      synchronized (listeners) {
        listeners.remove(listener);
      }
    }
  }

  protected void fireListeners(@NotNull File file, @NotNull OpType action) {
    if (!isDisposed()) {
      synchronized (listeners) {
        for (FSEventListener listener : listeners) {
          if (!isDisposed() && listener != null) {
            listener.onFSEvent(this, file, action);
          }
        }
      }
    }
  }
}
