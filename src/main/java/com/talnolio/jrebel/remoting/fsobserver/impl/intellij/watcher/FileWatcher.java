/*
 * Watches directories with the platform WatchService on one background thread and tells listeners
 * which directory changed so they can rescan it. init creates the service and starts the thread,
 * and it must run before register, because watchDir registers with that service. register maps a
 * listener to its absolute root and watches the root alone or, for recursive listeners, the whole
 * tree. The thread maps each signalled key back to its directory, picks the listeners covering it,
 * starts watching newly created sub-directories and then calls the listeners. watchedDirs and
 * listeners are shared between the threads and only touched while holding this object's lock.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher;

import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.FileEventListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Watches registered directories with the platform's {@link WatchService}.
 * <p/>
 * When an entry of a watched directory is created, modified or deleted, the directory itself is reported
 * to the listeners with {@link FileEventListener#onFileDirty(File)}, so that they rescan its children.
 * Recursive listeners get the events of all sub-directories, including the ones created later.
 */
public class FileWatcher {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileWatcher.class);

  /**
   * Maps each key returned by the service back to the directory it was registered for; entries
   * leave when unregister cancels them or when a key can no longer be reset.
   */
  private final Map<WatchKey, Path> watchedDirs = new HashMap<WatchKey, Path>();

  /**
   * Root directory of each listener; registering the same listener again replaces its root, since
   * this is a map keyed by the listener.
   */
  private final Map<FileEventListener, Path> listeners = new HashMap<FileEventListener, Path>();

  private WatchService watchService;

  /**
   * tempDir is only logged; the watcher thread is a daemon so it does not keep the JVM alive on
   * shutdown.
   */
  public void init(File tempDir) throws IOException {
    log.debug("Starting file watcher, temp dir {}", tempDir);
    watchService = FileSystems.getDefault().newWatchService();
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        watch();
      }
    }, "JRebel remoting file watcher");
    thread.setDaemon(true);
    thread.start();
  }

  public synchronized void register(File root, FileEventListener listener) {
    // Made absolute because the directories compared against this root in getListenersOf are
    // derived from it.
    Path rootPath = root.toPath().toAbsolutePath();
    listeners.put(listener, rootPath);
    try {
      if (listener.isRecursive()) {
        watchTree(rootPath);
      } else {
        watchDir(rootPath);
      }
    } catch (IOException e) {
      log.error("Could not watch " + root, e);
      listeners.remove(listener);
      listener.onFailure();
    }
  }

  /**
   * Cancels every key that no remaining listener covers, so directories still shared with other
   * listeners stay watched; e.g. with a recursive listener on /a and a plain one on /a/b, removing
   * the recursive one cancels /a and /a/c but keeps /a/b.
   */
  public synchronized void unregister(FileEventListener listener) {
    listeners.remove(listener);
    for (Iterator<Map.Entry<WatchKey, Path>> it = watchedDirs.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<WatchKey, Path> entry = it.next();
      if (getListenersOf(entry.getValue()).isEmpty()) {
        entry.getKey().cancel();
        it.remove();
      }
    }
  }

  /**
   * Registering a directory that is already registered returns its existing key, so the put only
   * rewrites the same entry.
   */
  private void watchDir(Path dir) throws IOException {
    WatchKey key = dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
        StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
    watchedDirs.put(key, dir);
  }

  private void watchTree(Path root) throws IOException {
    // Only directories are registered, root included; files are covered by the events of their
    // parent directory.
    Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        watchDir(dir);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  private List<FileEventListener> getListenersOf(Path dir) {
    List<FileEventListener> result = new ArrayList<FileEventListener>();
    for (Map.Entry<FileEventListener, Path> entry : listeners.entrySet()) {
      // Path.startsWith compares whole name elements, so /a/bc is not under a recursive root /a/b,
      // while /a/b/c is.
      if (entry.getKey().isRecursive() ? dir.startsWith(entry.getValue()) : dir.equals(entry.getValue())) {
        result.add(entry.getKey());
      }
    }
    return result;
  }

  private void watch() {
    try {
      while (true) {
        // Blocks until some directory has events; a closed service ends the loop through
        // ClosedWatchServiceException.
        WatchKey key = watchService.take();
        Path dir;
        List<FileEventListener> dirtyListeners;
        synchronized (this) {
          dir = watchedDirs.get(key);
          // A key that is no longer in the map, e.g. cancelled by unregister, gets no listeners
          // but its events are still drained below.
          dirtyListeners = dir == null ? Collections.<FileEventListener>emptyList() : getListenersOf(dir);
          for (WatchEvent<?> event : key.pollEvents()) {
            // The kind check also skips OVERFLOW events, whose context is not a path; the context
            // of the other kinds is a name relative to dir, hence the resolve.
            if (dir != null && event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
              watchNewDirectory(dir.resolve((Path) event.context()));
            }
          }
          // The events must be polled before reset; a key that fails to reset is invalid, for
          // instance because its directory was deleted, so it is dropped from the map.
          if (!key.reset()) {
            watchedDirs.remove(key);
          }
        }
        // listeners are called outside the lock, they may register again
        for (FileEventListener listener : dirtyListeners) {
          // The listener gets the directory, not the changed entry, and only once per signalled
          // key however many events it held.
          listener.onFileDirty(dir.toFile());
        }
      }
    } catch (ClosedWatchServiceException e) {
      log.debug("File watcher closed");
    } catch (InterruptedException e) {
      // Restores the interrupt flag; the thread then ends and no more changes are reported.
      Thread.currentThread().interrupt();
    } catch (RuntimeException e) {
      log.error("File watcher failed", e);
      List<FileEventListener> failedListeners;
      // Copied under the lock so the listeners can be told of the failure without holding it;
      // after this the thread ends.
      synchronized (this) {
        failedListeners = new ArrayList<FileEventListener>(listeners.keySet());
      }
      for (FileEventListener listener : failedListeners) {
        listener.onFailure();
      }
    }
  }

  /**
   * Runs inside watch while the lock is held. One tree registration serves every listener, so only
   * the first recursive listener whose root covers the new directory triggers it; the whole new
   * tree is walked because sub-directories may already exist inside it.
   */
  private void watchNewDirectory(Path path) {
    if (!Files.isDirectory(path)) {
      return;
    }
    for (Map.Entry<FileEventListener, Path> entry : listeners.entrySet()) {
      if (entry.getKey().isRecursive() && path.startsWith(entry.getValue())) {
        try {
          watchTree(path);
        } catch (IOException e) {
          log.error("Could not watch " + path, e);
          // Only the listener whose root matched is told of the failure.
          entry.getKey().onFailure();
        }
        return;
      }
    }
  }
}
