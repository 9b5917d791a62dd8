/*
 * Keeps a FileNode tree for one root directory and subscribes to the shared watcher for it. Dirty
 * events mark the affected nodes in the tree and record the paths reported. getChangedFiles builds
 * a merged fresh tree, swaps it in, and diffs the old tree against it. markDirty and
 * getChangedFiles lock this object, so an event cannot mark nodes while the tree is being
 * replaced.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty;

import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.IntellijFSObserver;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher.EnvironmentUtil;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.watcher.FileWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Is representing watched directory, that can be monitored in 'real-time'
 */
public class MonitoredDirectory {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(MonitoredDirectory.class);

    private final File rootFile;

    private final FileEventListener dirtyListener;

    /**
     * Paths reported since the last getChangedFiles call. They filter out repeat events and serve
     * as the flag for pending changes.
     */
    private final List<File> dirtyFiles = new ArrayList<>();

    private final FileWatcher fileWatcher;

    /**
     * Tree with the current FS state
     */
    private FileNode rootNode;

    /**
     * Wall-clock time of the latest dirty event, or 0 until the first one arrives.
     */
    private volatile long lastModifiedTimestamp;

    private final IntellijFSObserver fsObserver;

    /**
     * On Linux, set when the root directory disappears so the listener is registered again once it comes back.
     */
    private volatile boolean wasRootFileDeleted = false;

    public MonitoredDirectory(File rootFile, IntellijFSObserver fsObserver) throws Exception {
        this.rootFile = rootFile;
        this.fileWatcher = FileWatcherHolder.getInstance().getWatcher();
        this.fsObserver = fsObserver;
        // The tree is fully scanned before the listener is registered, so markDirty always finds a
        // root node.
        this.rootNode = new FileNode(null, rootFile, this);
        rootNode.registerChildren();
        this.dirtyListener = createListener();
        fileWatcher.register(rootFile, dirtyListener);
    }

    private FileEventListener createListener() {
        return new FileEventListenerAdapter() {
            @Override
            public void onFileDirty(File file) {
                lastModifiedTimestamp = System.currentTimeMillis();
                log.trace("Got dirty event on " + file);
                markDirty(file);
            }
        };
    }

    /**
     * A repeated path is ignored until the next getChangedFiles call. An existing path marks its
     * exact node, or failing that its nearest registered ancestor. A path missing on disk marks
     * the root. For example, a deleted /r/a/x.txt marks the root dirty, which makes the merge
     * rescan the whole tree.
     */
    private synchronized void markDirty(File file) {
        if (dirtyFiles.contains(file)) return;
        FileNode dirtyNode = null;
        if (file.exists()) {
            dirtyNode = rootNode.getNodeFor(file);
            if (dirtyNode == null) {
                dirtyNode = rootNode.getClosestNode(file);
            }
        }
        if (dirtyNode == null) {
            dirtyNode = rootNode;
        }
        log.trace("Setting " + dirtyNode + " dirty");
        dirtyNode.setDirty();

        dirtyFiles.add(file);
    }

    /**
     * A missing root directory counts as a change even when no event was recorded.
     */
    public boolean hasChanges() {
        return !this.rootFile.exists() || !dirtyFiles.isEmpty();
    }

    /**
     * Applies only on Linux. The first call that finds the root missing sets the flag, and a later
     * call that finds the root back registers the listener again.
     */
    private void resetListenerIfNeeded() {
        if (!EnvironmentUtil.isLinux()) return;

        if (!rootFile.exists()) {
            wasRootFileDeleted = true;
        } else if (wasRootFileDeleted) {
            wasRootFileDeleted = false;
            fileWatcher.unregister(dirtyListener);
            fileWatcher.register(rootFile, dirtyListener);
        }
    }

    public synchronized List<ActionPair> getChangedFiles() {
        resetListenerIfNeeded();
        if (!hasChanges()) {
            return Collections.emptyList();
        }

        FileNode oldRootNode = this.rootNode;
        // When the root is gone, the new tree is a bare root node whose file does not exist, so
        // getDifference reports every old file as deleted.
        if (this.rootFile.exists()) {
            this.rootNode = oldRootNode.mergeWithUpdate(new FileNode(null, rootFile, this));
        } else {
            this.rootNode = new FileNode(null, rootFile, this);
        }
        // Paths are cleared only after the merge has used the dirty flags. The diff runs on the
        // old root, which still holds those flags.
        dirtyFiles.clear();
        return oldRootNode.getDifference(this.rootNode);
    }

    /**
     * Could still not dispose all fs events -
     * if dispose is called during {@link #hasChanges()} - till {@link #getChangedFiles()}
     */
    public void dispose() {
        log.info("Disposing listener for dir " + rootFile);

        // Exceptions from unregistering are swallowed, so dispose never throws.
        try {
            fileWatcher.unregister(dirtyListener);
        } catch (Exception ignored) {
        }
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    public boolean isIgnored(File registeredFile) {
        return fsObserver.isIgnored(registeredFile);
    }
}
